/*
 * Shows a bottom-sheet dialog with a grid whose first cell opens the camera and whose other cells
 * show device images read from MediaStore, and reports the chosen or captured image URI to an
 * ImagePickerListener. onViewCreated builds the grid and adapter, then checkStoragePermission
 * either loads images at once or asks for access through a launcher whose callback loads them.
 * loadImages queries MediaStore off the main thread and hands the URIs to the adapter. A camera
 * tap goes through checkCameraPermission to openCamera, which inserts a MediaStore row and passes
 * its URI to the TakePicture contract. The URI is kept in cameraImageUri and saved across
 * recreation so the result callback can report or delete it.
 */
package com.cyvizo.xcs.fragment

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cyvizo.xcs.R
import com.cyvizo.xcs.util.DensityUtil
import com.cyvizo.xcs.util.LanguageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet fragment for image selection
 * Features:
 * - System gallery image browsing
 * - Camera capture option
 * - Permission handling
 */

class ImagePickerBottomSheetFragment : BottomSheetDialogFragment() {
    
    companion object {
        private const val TAG = "ImagePickerBottomSheet"
        private const val PHONE_SPAN_COUNT = 3
        /**
         * Column counts chosen by getSpanCount: large and extra-large screens get six columns, all
         * others get three.
         */
        private const val PAD_SPAN_COUNT = 6

        // View types for the gallery adapter
        private const val VIEW_TYPE_CAMERA = 0
        /**
         * Adapter position 0 always uses VIEW_TYPE_CAMERA and every later position uses
         * VIEW_TYPE_IMAGE.
         */
        private const val VIEW_TYPE_IMAGE = 1
        /**
         * Bundle key under which onSaveInstanceState stores the pending camera URI and onCreate
         * reads it back.
         */
        private const val KEY_CAMERA_IMAGE_URI = "camera_image_uri"

        /**
         * The listener is assigned straight to the field and is not put into arguments or saved
         * state, so this is the only place in this class that sets it.
         */
        fun newInstance(listener: ImagePickerListener): ImagePickerBottomSheetFragment {
            val fragment = ImagePickerBottomSheetFragment()
            fragment.listener = listener
            return fragment
        }

    }

    /**
     * Calculate span count based on device type
     * Returns 6 for pad, 3 for phone
     */
    private fun getSpanCount(): Int {
        val configuration = resources.configuration
        // The masked value is a screen size class, not a pixel width, so LARGE and XLARGE both
        // pass the >= test and give six columns.
        val screenWidth = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val isPad = screenWidth >= Configuration.SCREENLAYOUT_SIZE_LARGE
        return if (isPad) PAD_SPAN_COUNT else PHONE_SPAN_COUNT
    }

    /**
     * onImageSelected fires on a grid tap, onCameraImageCaptured after a successful capture, and
     * onSelectCanceled on the close button or a dialog cancel.
     */
    interface ImagePickerListener {
        fun onImageSelected(imageUri: Uri)
        fun onCameraImageCaptured(imageUri: Uri)
        fun onSelectCanceled()
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var imageAdapter: GalleryImageAdapter
    /**
     * Every call goes through ?., so when this is null, notifications are skipped and only
     * dismissal happens.
     */
    private var listener: ImagePickerListener? = null
    // Store the camera image URI for later retrieval
    private var cameraImageUri: Uri? = null
    /**
     * Holds the running load so loadImages can cancel an earlier one and onDestroyView can stop
     * it.
     */
    private var loadJob: Job? = null

    // Permission launcher for camera
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.all { it.value }) {
            // All permissions granted, open camera
            openCamera()
        } else if (permissions.all {
            // The settings dialog appears only when no requested permission still allows a
            // rationale; if any one does, the callback does nothing and the user can tap the
            // camera cell again.
            !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), it.key)
        }) {
            // If permissions are denied and should not show rationale, guide to settings
            CameraPermissionDialog().show(requireActivity().supportFragmentManager, "CameraPermissionDialog")
        }
    }

    // Storage permission launcher for gallery
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.all { it.value }) {
            // Storage permission granted, load images
            loadImages()
        } else {
            // Permission denied, guide to settings
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // On API 30 and above any storage denial, including READ_MEDIA_IMAGES on API 33+,
                // sends the user to the all-files access screen, whose result returns through
                // allFilesAccessLauncher.
                showManageAllFilesSettings()
            } else {
                Toast.makeText(requireContext(), LanguageUtil.getLanguageString("app_v2_2.permission_denied"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Launch system settings for MANAGE_EXTERNAL_STORAGE (Android 11+)
    private val allFilesAccessLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The activity result code is ignored; only the current isExternalStorageManager state
        // decides whether to load.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                loadImages()
            } else {
                Toast.makeText(requireContext(), LanguageUtil.getLanguageString("app_v2_2.permission_denied"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Camera launcher
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // Image saved successfully, notify listener
            cameraImageUri?.let { uri ->
                listener?.onCameraImageCaptured(uri)
                // Dismissal happens inside let, so if cameraImageUri is null the sheet stays open
                // after a successful capture.
                dismiss()
            }
        } else {
            // If not successful, delete the temporary image file
            cameraImageUri?.let { uri ->
                try {
                    // On cancel or failure, the row inserted by createImageUri is deleted so that
                    // no empty image entry is left in MediaStore.
                    requireContext().contentResolver.delete(uri, null, null)
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting camera image file", e)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the URI after recreation while the camera app is in front, so the
        // takePictureLauncher callback can still report or delete it.
        cameraImageUri = savedInstanceState?.getParcelable(KEY_CAMERA_IMAGE_URI)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraImageUri?.let { outState.putParcelable(KEY_CAMERA_IMAGE_URI, it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_picker_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize title with multi-language support
        val titleTextView = view.findViewById<TextView>(R.id.tv_title)
        // The title comes from LanguageUtil under the given key instead of from Android string
        // resources.
        titleTextView.text = LanguageUtil.getLanguageString("c10s_v2_1.recents")

        // The close view is looked up as nullable, so a layout without it simply has no close
        // button. dismiss does not trigger onCancel, so the listener hears the cancel once, here.
        view.findViewById<ImageView?>(R.id.iv_close)?.setOnClickListener {
            listener?.onSelectCanceled()
            dismiss()
        }

        // Initialize RecyclerView
        recyclerView = view.findViewById(R.id.recycler_gallery)

        // Calculate span count based on device type
        val spanCount = getSpanCount()
        val layoutManager = GridLayoutManager(requireContext(), spanCount)

        recyclerView.layoutManager = layoutManager

        // Add padding item decoration for 16dp margins
        val padding = DensityUtil.dip2px(requireContext(), 16f)
        // Each cell gets half the padding on every side, so neighbours end up a full padding apart
        // and the outer edges get half; if dip2px returns 32 px, each side gets 16 px.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val half = padding / 2
                outRect.set(half, half, half, half)
            }
        })

        // Setup adapter
        imageAdapter = GalleryImageAdapter(
            onCameraClick = {
                checkCameraPermission()
            },
            onImageClick = { imageUri ->
                listener?.onImageSelected(imageUri)
                dismiss()
            }
        )
        // The adapter is attached with an empty list, so only the camera cell shows until loading
        // finishes.
        recyclerView.adapter = imageAdapter

        // Check permission and load images
        checkStoragePermission()
    }

    /**
     * Reached on back press or an outside tap; the close button path uses dismiss and does not
     * come through here.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        android.util.Log.i("ImagePickerBottomSheetFragment", "onCancel")
        listener?.onSelectCanceled()
    }

    override fun onDestroyView() {
        // Cancelling before super stops a pending query from submitting to the adapter after the
        // view is torn down.
        loadJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Runs each time the dialog starts, after the Material bottom-sheet container exists, so
     * design_bottom_sheet can be found and resized.
     */
    override fun onStart() {
        super.onStart()
        
        // Set height to two fifths of the screen
        dialog?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.let { bottomSheet ->
            // 设置背景为透明（无颜色）
            bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT)

            val displayMetrics = requireContext().resources.displayMetrics
            val screenHeight = displayMetrics.heightPixels
            
            val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Integer math multiplies first: a 2400 px screen gives 960 px, and 2401 px gives 4802
            // / 5 = 960 px.
            layoutParams.height = (screenHeight * 2 / 5)
            bottomSheet.layoutParams = layoutParams
            
            // Disable dragging
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // With dragging off, the sheet cannot be swiped away; it closes through back, an
            // outside tap, the close button or a selection.
            behavior.isDraggable = false
        }
    }
    
    /**
     * Picks the permission by API level and either loads at once or asks, in which case loading
     * continues in storagePermissionLauncher.
     */
    private fun checkStoragePermission() {
        when {
            // Android 13+ (API 33+): Use READ_MEDIA_IMAGES
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU -> {
                val permission = Manifest.permission.READ_MEDIA_IMAGES
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    loadImages()
                } else {
                    // Only READ_MEDIA_IMAGES is requested on API 33+, and a denial there still
                    // leads to the all-files settings screen because that callback tests for API
                    // 30 and above.
                    storagePermissionLauncher.launch(arrayOf(permission))
                }
            }
            // Android 11-12 (API 30-32): all files access or READ_EXTERNAL_STORAGE
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R -> {
                when {
                    // On API 30 to 32 all-files access is checked first and READ_EXTERNAL_STORAGE
                    // second; either one is enough to load.
                    Environment.isExternalStorageManager() -> {
                        loadImages()
                    }
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED -> {
                        loadImages()
                    }
                    else -> {
                        storagePermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                    }
                }
            }
            // Below Android 11 (API < 30): Use READ_EXTERNAL_STORAGE
            else -> {
                val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                // With a one-element array, all is the same as a single permission check.
                if (permissions.all {
                        ContextCompat.checkSelfPermission(
                            requireContext(),
                            it
                        ) == PackageManager.PERMISSION_GRANTED
                    }) {
                    loadImages()
                } else {
                    storagePermissionLauncher.launch(permissions)
                }
            }
        }
    }
    
    /**
     * Load all images from device gallery
     * Uses MediaStore to query all images as content URIs
     */
    private fun loadImages() {
        // Cancelling the previous job keeps two loads from racing to submit different lists.
        loadJob?.cancel()
        // The coroutine runs on Main so submitList touches the adapter on the UI thread, while
        // each query is moved to IO.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val allImages = withContext(Dispatchers.IO) {
                    getAllGalleryImages(
                        requireContext(),
                        sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"
                    )
                }
                // Even an empty list leaves the camera cell visible, because the item count is the
                // list size plus one.
                imageAdapter.submitList(allImages)
                
                // If no images found, try an alternative query
                if (allImages.isEmpty()) {
                    // Try alternative method to find any photos
                    val alternativeImages = withContext(Dispatchers.IO) {
                        // Only limit is passed, so the default sort applies and the clause becomes
                        // date_added DESC LIMIT 20.
                        getAllGalleryImages(requireContext(), limit = 20)
                    }
                    if (alternativeImages.isNotEmpty()) {
                        imageAdapter.submitList(alternativeImages)
                    } else {
                        Log.i(TAG, "No photos found")
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; the grid keeps whatever list it last received.
                Log.e(TAG, "Error loading images", e)
            }
        }
    }
    
    /**
     * Show system settings to enable "All files access" (Android 11+)
     */
    private fun showManageAllFilesSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                // Tries the per-app settings screen with a package: URI first; if launching it
                // throws, the general all-files access list is opened instead.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${requireContext().packageName}")
                allFilesAccessLauncher.launch(intent)
            } catch (e: Exception) {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                allFilesAccessLauncher.launch(intent)
            }
        }
    }
    
    /**
     * Open camera to take a picture
     */
    private fun openCamera() {
        try {
            // Create a MediaStore entry for camera capture
            val imageUri = createImageUri()
            
            // insert can return null, and then nothing is launched and cameraImageUri keeps its
            // earlier value.
            if (imageUri != null) {
                // Store the URI for later retrieval
                cameraImageUri = imageUri
                // Launch camera with the image URI
                takePictureLauncher.launch(imageUri)
            } else {
                Log.e(TAG, "Failed to create camera image URI")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening camera", e)
        }
    }
    
    /**
     * Get all images from the device's media store with optional sorting and limit.
     */
    private fun getAllGalleryImages(
        context: Context,
        sortOrder: String = MediaStore.Images.Media.DATE_ADDED + " DESC",
        limit: Int = 0
    ): List<Uri> {
        // Tries three image collections in turn and returns the first non-empty result; an empty
        // list means all three came back empty or a query threw.
        val imageList = mutableListOf<Uri>()
        try {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED
            )
            // With no selection, every image row in the collection is returned.
            val selection = null
            val selectionArgs = null
            // The limit is added to the sort clause; with limit 20 and the default order the
            // clause is date_added DESC LIMIT 20, and limit 0 or less adds nothing.
            val finalSortOrder = if (limit > 0) {
                "$sortOrder LIMIT $limit"
            } else {
                sortOrder
            }
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                finalSortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                // Only _ID is read from each row; each item URI is the collection URI with that id
                // appended, for example id 42 gives the collection URI followed by /42.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val imageUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    imageList.add(imageUri)
                }
            }
            // Returning here means later collections are queried only when every earlier one gave
            // no rows.
            if (imageList.isNotEmpty()) {
                return imageList
            }
            // Fall back to the "external" volume
            context.contentResolver.query(
                MediaStore.Images.Media.getContentUri("external"),
                projection,
                selection,
                selectionArgs,
                finalSortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    // Ids are appended to the same collection URI they were read from, so each URI
                    // points into the collection that produced it.
                    val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id)
                    imageList.add(imageUri)
                }
            }
            if (imageList.isNotEmpty()) {
                return imageList
            }
            // Last attempt: the primary external volume
            context.contentResolver.query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                projection,
                selection,
                selectionArgs,
                finalSortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val imageUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        id
                    )
                    imageList.add(imageUri)
                }
            }
        } catch (e: Exception) {
            // An exception from any query stops the search, and the images collected before it are
            // still returned.
            Log.e(TAG, "Error querying media store", e)
            e.printStackTrace()
        }
        return imageList
    }
    
    /**
     * Create URI for camera photo
     */
    private fun createImageUri(): Uri? {
        val contentValues = ContentValues().apply {
            // The millisecond timestamp makes each display name differ between captures taken at
            // least a millisecond apart.
            put(MediaStore.Images.Media.DISPLAY_NAME, "img_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/XCS")
        }

        // Returns the URI of a new, still empty row that the camera app writes into, or null if
        // the insert fails.
        return requireContext().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
    }
    
    /**
     * Check camera permission
     */
    private fun checkCameraPermission() {
        // On API 33 and above, READ_MEDIA_IMAGES is requested together with CAMERA, and openCamera
        // runs only when both are granted.
        val permissions: Array<String> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES
            )
        } else {
            arrayOf(Manifest.permission.CAMERA)
        }
        val allGranted = permissions.all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            openCamera()
        } else {
            cameraPermissionLauncher.launch(permissions)
        }
    }
    
    /**
     * RecyclerView adapter for displaying gallery images
     * First item is always a camera button, followed by gallery images
     */
    private inner class GalleryImageAdapter(
        private val onCameraClick: () -> Unit,
        private val onImageClick: (Uri) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        
        /**
         * Holds only gallery images; the camera cell is not part of this list and is added through
         * the position offset.
         */
        private var imageList = emptyList<Uri>()
        
        fun submitList(list: List<Uri>) {
            imageList = list
            // The whole grid is rebound on each submit, since no diff is computed.
            notifyDataSetChanged()
        }
        
        override fun getItemViewType(position: Int): Int {
            // Position 0 is always the camera cell, even when imageList is empty.
            return if (position == 0) VIEW_TYPE_CAMERA else VIEW_TYPE_IMAGE
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_CAMERA) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_camera_picker, parent, false)
                view.findViewById<TextView>(R.id.tv_camera).text = LanguageUtil.getLanguageString("c10s_v2_1.camera")
                // Set square layout parameters
                setSquareLayoutParams(view)
                CameraViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_image_picker, parent, false)
                // Set square layout parameters
                setSquareLayoutParams(view)
                ImageViewHolder(view)
            }
        }
        
        /**
         * Set square layout parameters for item views
         */
        private fun setSquareLayoutParams(view: View) {
            // post delays the work until after layout, when width is known; a cell measured at 340
            // px wide gets a height of 340 px, and so does its first child.
            view.post {
                // Get the width after it's been measured
                val width = view.width
                // Set height equal to width to make it square
                val layoutParams = view.layoutParams
                layoutParams.height = width
                view.layoutParams = layoutParams
                if (view is ViewGroup) {
                    val child = view.getChildAt(0)
                    val childLayoutParams = child.layoutParams
                    childLayoutParams.height = width
                    child.layoutParams = childLayoutParams
                }
            }
        }
        
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CameraViewHolder) {
                holder.bind()
            } else if (holder is ImageViewHolder) {
                // Image positions are shifted by one for the camera cell, so adapter position 3
                // shows imageList[2].
                val imagePosition = position - 1
                // Guards against a position past the end of the current list, which leaves that
                // holder unbound.
                if (imagePosition < imageList.size) {
                    holder.bind(imageList[imagePosition])
                }
            }
        }
        
        /**
         * Ten images give eleven items: the camera cell plus ten image cells.
         */
        override fun getItemCount(): Int = imageList.size + 1  // +1 for camera button
        
        /**
         * ViewHolder for camera button
         */
        inner class CameraViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind() {
                // The click listener is set at each bind, so a recycled camera holder keeps
                // calling onCameraClick.
                itemView.setOnClickListener {
                    onCameraClick()
                }
            }
        }
        
        /**
         * ViewHolder for gallery images
         */
        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.iv_image)
            
            fun bind(uri: Uri) {
                // Load image with Glide
                try {
                    // Each thumbnail is decoded at 200 by 200 px whatever the cell size, and
                    // centerCrop fills the square cell; the placeholder shows while loading.
                    Glide.with(itemView.context)
                        .load(uri)
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.ic_image_placeholder)
                                .override(200, 200)
                        )
                        .into(imageView)
                    
                    // The listener is replaced at each bind, so a recycled holder reports the URI
                    // it currently shows.
                    itemView.setOnClickListener {
                        onImageClick(uri)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading image: $uri", e)
                    // If the Glide call throws, the cell falls back to the placeholder image.
                    imageView.setImageResource(R.drawable.ic_image_placeholder)
                }
            }
        }
    }
}
