/*
 * Shows a camera preview inside an inflated layout and takes delayed, keyed photos with CameraX.
 * The constructor posts bindCameraUseCases, which binds a preview and an ImageCapture use case to
 * the hosting LifecycleOwner. Every layout change of the viewfinder reruns updateCameraUi, which
 * resets the preview transform and reattaches the lens-switch handler. captureImage stores a
 * callback under a key and starts the countdown; when it ends, onCaptureTriggered saves a JPEG,
 * compressFile shrinks it in place and the callback gets its path. clear answers every pending
 * callback with an empty string, and dispose deletes the temp files, unbinds the camera and blocks
 * later captures.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.cyvizo.mbservice.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

class CameraView : FrameLayout {
    private lateinit var view_finder: TextureView
    private lateinit var camera_switch_button: ImageButton
    private lateinit var count_down_timer: CountDownView
    private  val imageFolderName = "TempImages"
    private lateinit var bindImageCapture:ImageCapture
    /**
     * Counter whose current value becomes the key of the next capture request; it only grows, so
     * keys stay distinct until Int overflow.
     */
    private var index = 0
    /**
     * Pending capture callbacks by key. An entry leaves when its photo fails or is saved and
     * compressed, or when clear empties the map; a countdown whose key is gone takes no photo.
     */
    private var mOnImageCapturedMap = HashMap<String, OnImageCaptured>()
    /**
     * Starts on the front lens; the constructor switches to the back lens when fewer than two
     * cameras exist, and the switch button toggles it before each rebind.
     */
    private var lensFacing: Int =CameraSelector.LENS_FACING_FRONT
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by dispose; countdowns that finish afterwards return without capturing.
     */
    private var isDisposed = false

    /**
     * True from a switch click until the delayed rebind runs, so taps in between are ignored.
     */
    private var isSwitchingCamera = false

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet){
        inflate(context, R.layout.camera_view, this)

        view_finder = findViewById(R.id.view_finder)
        camera_switch_button = findViewById(R.id.camera_switch_button)
        count_down_timer = findViewById(R.id.count_down_timer)

        // Posting defers binding until the view is attached, since bindCameraUseCases reads
        // view_finder.display, which is null on a detached view.
        view_finder.post {
            bindCameraUseCases()
        }

        // Every time the provided texture view changes, recompute layout
        view_finder.addOnLayoutChangeListener { _, left, top, right,
                                                bottom, oldLeft, oldTop, oldRight, oldBottom ->
            updateCameraUi()
        }
        // With one camera the code assumes it faces back and offers no switching.
        if(getCameraCount()<2){
            lensFacing =CameraSelector.LENS_FACING_BACK
            camera_switch_button.visibility = View.GONE
        }
    }

    fun captureImage(shutterDelay:Int, onImageCaptured: OnImageCaptured){
        // The key is read before the increment, so the first call uses "0" and the next "1".
        val key = index.toString()
        index++
        mOnImageCapturedMap[key] = onImageCaptured
        // Hidden through countdown and capture; restoreCameraStatus shows it again when the
        // capture ends.
        camera_switch_button.visibility  = View.GONE
        count_down_timer.start(key,shutterDelay, object :OnCountDownFinishListener{
            override fun onCountDownFinished(key: String) {
                if(isDisposed){
                    return
                }
                // The key is missing if clear ran during the countdown.
                if(mOnImageCapturedMap.containsKey(key)){
                    onCaptureTriggered(mOnImageCapturedMap[key],key)
                }
            }

        })
    }

    private fun bindCameraUseCases() {

        // A 480x640 target resolution is itself 3:4.
        val preview = Preview.Builder().setTargetResolution(Size(480, 640)).build()

        // The preview streams into a detached SurfaceTexture. The view is removed and re-added so
        // the TextureView takes the new SurfaceTexture. Index 0 keeps it behind the switch button
        // and the countdown.
        preview.setSurfaceProvider { request ->
            val surfaceTexture = SurfaceTexture(false)
            // Sized to the resolution CameraX actually chose, which may differ from the 480x640
            // target.
            surfaceTexture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
            val surface = Surface(surfaceTexture)
            // The surface is released once CameraX reports it no longer uses it.
            request.provideSurface(surface, ContextCompat.getMainExecutor(context)) { surface.release() }
            val parent = view_finder.parent as ViewGroup
            parent.removeView(view_finder)
            parent.addView(view_finder, 0)

            // updateCameraUi then reapplies the rotation and 3:4 scale to the view holding the new
            // texture.
            view_finder.setSurfaceTexture(surfaceTexture)
            updateCameraUi()
        }
        // Create the image capture use case
        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            // Set initial target rotation
            .setTargetRotation(view_finder.display.rotation)
            .build()
        // Saved photos are cropped to a square, while the preview stays 3:4.
        imageCapture.setCropAspectRatio(Rational(1, 1))

        // The view's Context must be a LifecycleOwner, such as a ComponentActivity; any other
        // Context makes this cast throw ClassCastException.
        val lifecycleOwner = context as LifecycleOwner
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The provider arrives asynchronously on the main thread; binding ties both use cases to
        // the owner's lifecycle.
        providerFuture.addListener({
            cameraProvider = providerFuture.get()
            cameraProvider?.bindToLifecycle(lifecycleOwner, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, imageCapture)
        }, ContextCompat.getMainExecutor(context))
        // Each rebind replaces this reference, and onCaptureTriggered reads it when the countdown
        // ends, so a capture goes to the latest use case.
        bindImageCapture = imageCapture


    }

    private fun updateCameraUi(){
        val matrix = Matrix()

        val centerX = view_finder.width / 2f
        val centerY = view_finder.height / 2f

        // An unknown rotation returns early, leaving the transform and click handler as they were.
        val rotationDegrees = when(view_finder.display.rotation){
            Surface.ROTATION_0 ->0
            Surface.ROTATION_90 ->90
            Surface.ROTATION_180 ->180
            Surface.ROTATION_270 ->270
            else -> return
        }
        // Counter-rotates about the view centre: at ROTATION_90 the content turns -90 degrees.
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        // Scales y about the origin, not the centre: on a view 640 pixels high a point at y = 640
        // lands at 480, so content is squeezed toward the top.
        matrix.postScale(1f, (3f/4f))
        view_finder.setTransform(matrix)
        // Replaced on every layout change; only the latest listener is active.
        camera_switch_button.setOnClickListener {

            val provider = cameraProvider ?: return@setOnClickListener
            if(isSwitchingCamera){
                return@setOnClickListener
            }
            isSwitchingCamera = true
            lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }


            try {
                // check throws IllegalStateException when no camera has the new facing; that and
                // any provider error reach the catch, which undoes the toggle.
                check(provider.hasCamera(CameraSelector.Builder().requireLensFacing(lensFacing).build()))

                provider.unbindAll()
                // The rebind runs 500 ms after unbindAll on the click thread's Looper;
                // isSwitchingCamera stays true until then.
                Handler().postDelayed({
                    bindCameraUseCases()
                    isSwitchingCamera = false
                },500)


            } catch (exc: Exception) {
                Log.e("CognitiveView", "EXC: $exc")
                lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }
                isSwitchingCamera = false
            }
        }

    }

    /**
     * Counts every camera the Camera2 service lists, whatever its facing.
     */
    private fun getCameraCount():Int{
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIds = manager.cameraIdList

        return cameraIds.size
    }

    private fun onCaptureTriggered(onImageCaptured: OnImageCaptured?, key: String) {
            val dir = context.externalMediaDirs
            // No media folder is given while shared storage is unavailable: the app's own files.
            val mediaFolder = dir.firstOrNull() ?: context.getExternalFilesDir(null)
            // mkdir creates only this last folder, not missing parents.
            val imageTempFolder = File("$mediaFolder/$imageFolderName/")
            if (!imageTempFolder.exists() || !imageTempFolder.isDirectory) {
                imageTempFolder.mkdir()
            }
            // Named by epoch milliseconds at trigger time.
            val file =
                File(imageTempFolder, "${Date().time}.jpg")

            // Setup image capture metadata
            val metadata = ImageCapture.Metadata().apply {
                // Mirror image when using the front camera
                isReversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT

            }

            // Setup image capture listener which is triggered after photo has been taken
            bindImageCapture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build(),
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    // The callback gets an empty string in place of a path, its key is dropped and
                    // the switch button may reappear.
                    override fun onError(exc: ImageCaptureException) {
                        val msg = "Photo capture failed: ${exc.message}"
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        Log.e("CameraXApp", msg)
                        exc.printStackTrace()
                        onImageCaptured?.onImageCaptured("")
                        mOnImageCapturedMap.remove(key)
                        restoreCameraStatus()
                    }

                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        // compress file
                        val compressedFile = compressFile(file)
                        // compressFile rewrites the same file, so the path passed on success is
                        // the compressed JPEG. If compression fails, the callback is not called
                        // and its key stays in the map until clear.
                        if(compressedFile!=null && compressedFile.exists()){
                            val msg = "Photo capture succeeded: ${compressedFile.absolutePath}"
                            Log.d("CameraXApp", msg)
                            onImageCaptured?.onImageCaptured(file.absolutePath)
                            mOnImageCapturedMap.remove(key)
                            restoreCameraStatus()
                        }else{
                            Log.e("CognitiveView", "Image compress failed.")
                        }
                    }
                })

    }

    /**
     * Like the constructor, shows the button only when more than one camera exists.
     */
    private fun restoreCameraStatus(){
        if(getCameraCount()>1){
            camera_switch_button.visibility = View.VISIBLE
        }
    }

    /**
     * Deletes every entry in the shared temp folder, not only this view's photos, and requests a
     * media scan for each.
     */
    fun dispose(){
        val dir = context.externalMediaDirs
        val mediaDir = dir.firstOrNull() ?: context.getExternalFilesDir(null)!!
        val imageTempFolder = File("${mediaDir.absolutePath}/$imageFolderName/")
        if(imageTempFolder.isDirectory){
            val listFiles = imageTempFolder.list()
            if(listFiles!=null){
                for (child in listFiles) {
                    val file = File(imageTempFolder,child)
                    file.delete()
                    updateFileFromDatabase(context,file)

                }
            }
        }
        // After unbinding, isDisposed makes still-running countdowns skip their capture.
        cameraProvider?.unbindAll()
        isDisposed = true

    }

    /**
     * Issues two media scans, one of the external storage root and one of the given path; neither
     * result is awaited.
     */
    private fun updateFileFromDatabase(context: Context, file: File) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(Environment.getExternalStorageDirectory().toString()),
            null,
            null
        )
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            null
        ) { _, _ -> }

    }

    fun clear(){
        // Each pending request gets an empty string, as on a failed capture; emptying the map then
        // makes running countdowns skip capture.
        for ( (k, v) in mOnImageCapturedMap) {
            v.onImageCaptured("")
        }
        mOnImageCapturedMap.clear()
    }

    /**
     * Shrinks a JPEG in place, returning the same file rewritten, or null on any exception,
     * including a bitmap that fails to decode.
     */
    fun compressFile(file: File):File? {
        try {
            //decode image size
            var o = BitmapFactory.Options()
            // This first pass fills only outWidth and outHeight; no pixels are decoded.
            o.inJustDecodeBounds = true
            o.inSampleSize = 6
            var inputStream = FileInputStream(file)

            BitmapFactory.decodeStream(inputStream, null, o)
            inputStream.close()

            val REQUIRED_SIZE = 75
            var width_temp = o.outWidth
            var height_temp = o.outHeight
            var scale = 1

            // Halves while both halved sides stay at least 75. For 1080x1080: 540 (scale 2), 270
            // (4), 135 (8); 67 is below 75, so scale ends at 8.
            while (width_temp / 2 >= REQUIRED_SIZE
                && height_temp / 2 >= REQUIRED_SIZE
            ) {
                width_temp /= 2
                height_temp /= 2
                scale *= 2
            }

            //decode with inSampleSize
            var o2 = BitmapFactory.Options()
            // scale is a power of two, so the decoder subsamples by that factor: 1080x1080 decodes
            // to 135x135.
            o2.inSampleSize = scale
            inputStream = FileInputStream(file)
            val selectedBitmap =
                BitmapFactory.decodeStream(inputStream, null, o2)
            inputStream.close()
            file.createNewFile()
            val outputStream = FileOutputStream(file)
            // Overwrites the original at JPEG quality 50; the !! turns a null decode into an
            // exception caught below.
            selectedBitmap!!.compress(
                Bitmap.CompressFormat.JPEG,
                50,
                outputStream
            )
            outputStream.close()
            return file
        } catch (e: Exception) {
            return null
        }

    }

}
