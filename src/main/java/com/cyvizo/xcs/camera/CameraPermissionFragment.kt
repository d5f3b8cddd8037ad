/*
 * Gates the camera screens behind the camera permission and routes the user on from this starting
 * screen. On creation, an image path in the activity extras skips the permission check and goes
 * straight to photo editing. Otherwise a missing permission launches the system request, whose
 * callback either cancels and finishes the host activity or navigates on. Each navigation waits in
 * the lifecycle scope until the fragment is resumed.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xlink.core.util.PermissionUtil
import kotlinx.coroutines.launch

/**
 *
 * 相机权限验证
 */
class CameraPermissionFragment : Fragment() {

    companion object {

        /**
         * True only when every entry of PERMISSIONS_REQUIRED is granted for the given context;
         * with the single camera entry this is just the camera check.
         */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Registered as a field initializer so it exists before the fragment is created, which the
     * result API requires; the callback receives permission names mapped to grant flags.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            var permissionGranted = permissions.isNotEmpty()
            // Only required permissions decide the outcome. An empty result map leaves
            // permissionGranted false and takes the denied branch.
            permissions.entries.forEach {
                // Permissions outside the required list are ignored, so a result of {CAMERA=false}
                // denies while a denial of some other permission does not.
                if (it.key in PERMISSIONS_REQUIRED && !it.value)
                    permissionGranted = false
            }
            if (!permissionGranted) {
                // Reports cancellation to the caller and closes the host activity, then opens the
                // app settings page so the user can grant the permission by hand.
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
                Toast.makeText(
                    context,
                    "Permission request denied",
                    Toast.LENGTH_LONG
                ).show()
                activity?.let { PermissionUtil.openAppDetailPage(it) }
            } else {
                if (selectImage == null) {
                    navigateToCamera()
                } else {
                    navigateToPhotoConfirm(selectImage!!)
                }
            }
        }

    private val selectImage: String? by lazy {
        // Read once from the host activity's launch intent on first access; null means no image
        // was passed in.
        requireActivity().intent.getStringExtra("SelectImageKey")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (selectImage == null) {
            if (!hasPermissions(requireContext())) {
                activityResultLauncher.launch(PERMISSIONS_REQUIRED)
            } else {
                navigateToCamera()
            }
        } else {
            navigateToPhotoEdit(selectImage!!)
        }
    }

    private fun navigateToCamera() {
        lifecycleScope.launch {
            // The navigate call runs only once the fragment reaches RESUMED and runs again on each
            // later return to that state, so navigation is not attempted before the fragment is
            // active.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Navigation.findNavController(
                    requireActivity(),
                    R.id.fragment_container
                ).navigate(CameraPermissionFragmentDirections.actionCameraPermissionFragmentToCameraEntryFragment())
            }
        }
    }

    private fun navigateToPhotoConfirm(photoPath: String) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Navigation.findNavController(
                    requireActivity(),
                    R.id.fragment_container
                ).navigate(
                    CameraPermissionFragmentDirections.actionCameraPermissionFragmentToPhotoConfirmFragment(
                        photoPath
                    )
                )
            }
        }
    }

    private fun navigateToPhotoEdit(photoPath: String) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Navigation.findNavController(
                    requireActivity(),
                    R.id.fragment_container
                ).navigate(
                    CameraPermissionFragmentDirections.actionCameraPermissionFragmentToPhotoEditFragment(
                        photoPath
                    )
                )
            }
        }
    }
}
