package com.cyvizo.xcs.common.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation

import com.cyvizo.xcs.R
import com.cyvizo.xlink.core.util.PermissionUtil

/**
 * Navigates to the camera only once every entry in PERMISSIONS_REQUIRED is granted.
 */
class PermissionsFragment : Fragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the fragment is created, we must first check if the necessary permissions have
        // been granted
        if (hasPermissions(requireContext())) {
            // If permissions are already granted, we can navigate to the camera
            navigateToCamera()

        } else {
            // If permissions haven't been granted, we launch the request
            activityResultLauncher.launch(PERMISSIONS_REQUIRED)
        }
    }

    /**
     * This is where the intended destination is actually navigated to once the permissions
     * have been granted.
     */
    private fun navigateToCamera() {
        // Waits until the fragment is STARTED, because this can be called from onCreate.
        lifecycleScope.launchWhenStarted {
            val navController = Navigation.findNavController(
                requireActivity(), R.id.fragment_container
            )

            val action = PermissionsFragmentDirections.actionPermissionsToCamera()
            navController.navigate(action)
        }
    }

    /**
     * Registered in a property initializer, because registerForActivityResult must be called
     * before the fragment is created.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            // An interrupted request gives an empty map, which counts as denied.
            var permissionGranted = permissions.isNotEmpty()
            permissions.entries.forEach {
                // Only permissions in the required list count; other results are ignored.
                if (it.key in PERMISSIONS_REQUIRED && it.value == false)
                    permissionGranted = false
            }
            // If any permission is denied, the activity closes with RESULT_CANCELED and the app's
            // detail page opens so the user can grant it manually.
            if (!permissionGranted) {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()

                Toast.makeText(
                    context,
                    "Permission request denied",
                    Toast.LENGTH_LONG
                ).show()
                activity?.let { PermissionUtil.openAppDetailPage(it) }
            } else {
                navigateToCamera()
            }
        }


    companion object {

        /** Convenience method used to check if all permissions required by this app are granted */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(
                context, it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}

/**
 * hasPermissions and the result check both read this list, so an entry added here is requested and
 * required too.
 */
private var PERMISSIONS_REQUIRED = arrayOf(
    Manifest.permission.CAMERA
)
