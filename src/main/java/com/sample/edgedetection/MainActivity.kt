/*
 * Runs a document-scanning screen where a photo comes either from a CameraX preview and capture
 * button or from the system document picker. The photo is decoded off the main thread, turned
 * upright from its EXIF orientation and handed to a SmartCropper CropImageView. Tapping next crops
 * it into a preview that can be turned in 90-degree steps, and done bakes that rotation into the
 * bitmap, writes it as a JPEG and returns the file path under "scan_result" before finishing.
 * photoFile is shared by capture, loading and saving, while rotationAngle builds up between rotate
 * taps and is read at done.
 */
package com.sample.edgedetection

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.CameraX
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import me.pqpo.smartcropperlib.SmartCropper
import me.pqpo.smartcropperlib.view.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private val permissionRequestCode = 10
    private val requiredPermissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * CameraX delivers capture callbacks on this single thread, so every UI change made from them
     * is posted with runOnUiThread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val takePhotoRequestCode = 111
    private val pickImageRequestCode = 112

    lateinit var viewFinder: TextureView

    /**
     * Drops by 90 on each rotate tap, so three taps give -270. The value is applied to the bitmap
     * only once, when done is tapped.
     */
    var rotationAngle = 0f
    /**
     * Holds the cropped bitmap set by the next button; done replaces it with the rotated copy
     * before saving.
     */
    var currentBitmap: Bitmap? = null
    /**
     * Reassigned on every capture tap. It stays null when the image came from the picker, which
     * makes done create a fresh file.
     */
    var photoFile: File? = null

    /**
     * Maps the EXIF orientation tag to clockwise degrees. NORMAL, UNDEFINED and the mirrored or
     * transposed values return the input unchanged. For example, ROTATE_90 on a 4000x3000 bitmap
     * yields a 3000x4000 copy.
     */
    private fun rotateBitmapByExif(exif: ExifInterface, bmp: Bitmap): Bitmap {
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val degree = when(orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return bmp
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> return bmp
        }
        return rotateBitmap(bmp, degree)
    }

    /**
     * Creates the file in the app-specific Pictures directory. createTempFile inserts a unique
     * part between prefix and suffix, so two captures in the same second still get different
     * files.
     */
    private fun createTempImageFile(): File = File.createTempFile(
            "JPEG_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    )


    /**
     * The chosen image comes back to onActivityResult under pickImageRequestCode.
     * CATEGORY_OPENABLE limits the picker to items that can be opened as streams.
     */
    private fun launchDocumentPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, pickImageRequestCode)
    }

    /**
     * Needs photoFile to be set and already written. It shows a non-cancelable spinner, decodes
     * and rotates on a plain thread, then sets the bitmap and dismisses the dialog on the UI
     * thread.
     */
    private fun loadCapturedPhoto() {
        val progressDialog = ProgressDialog.show(this,
                "Loading", null, true, false)
        Thread {
            val bitmap = BitmapFactory.decodeFile(photoFile!!.path)
            val exif = ExifInterface(photoFile!!.path)
            val bmp = rotateBitmapByExif(exif, bitmap)
            runOnUiThread {
                this.findViewById<CropImageView>(R.id.cropImageView).setImageToCrop(bmp)
                progressDialog.dismiss()
            }
        }.start()
    }

    private fun hideSystemUi() {
        // Called from onWindowFocusChanged, so the bars are hidden again whenever the window
        // regains focus.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun bindCameraUseCases() {
        // The preview target resolution is the full physical display size in pixels for the
        // current orientation.
        val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
        val screenSize = Size(metrics.widthPixels, metrics.heightPixels)
        val previewConfig = PreviewConfig.Builder().apply {
            setTargetResolution(screenSize)
            setTargetRotation(viewFinder.display.rotation)
        }.build()

        val preview = Preview(previewConfig)
        // The view is removed and re-added at index 0, the bottom of its parent's drawing order,
        // so the sibling controls stay on top. It then takes the new SurfaceTexture and gets the
        // rotation transform reapplied.
        preview.onPreviewOutputUpdateListener = Preview.OnPreviewOutputUpdateListener {
            val parent = viewFinder.parent as ViewGroup
            parent.removeView(viewFinder)
            parent.addView(viewFinder, 0)
            viewFinder.surfaceTexture = it.surfaceTexture
            correctPreviewRotation()
        }

        val imageCaptureConfig = ImageCaptureConfig.Builder().build()
        val imageCapture = ImageCapture(imageCaptureConfig)
        // Each tap creates a new temp file for the capture to be written into.
        this.findViewById<View>(R.id.capture).setOnClickListener {
            photoFile = createTempImageFile()
            imageCapture.takePicture(photoFile!!, executor,
                    object : ImageCapture.OnImageSavedListener {
                        override fun onError(error: ImageCapture.ImageCaptureError,
                                             message: String, exc: Throwable?) {
                            runOnUiThread { Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show() }
                        }

                        // Runs on the executor thread, so loading the file and switching to crop
                        // mode are posted to the UI thread.
                        override fun onImageSaved(file: File) {
                            runOnUiThread {
                                loadCapturedPhoto()
                                showCropControls()
                            }
                        }
                    })
        }
        // Tying both use cases to this activity's lifecycle lets CameraX start and stop them with
        // it.
        CameraX.bindToLifecycle(this, preview, imageCapture)
    }


    /**
     * Capture mode: only the view finder and the shutter button are visible.
     */
    private fun showCaptureControls() {
        this.findViewById<FrameLayout>(R.id.fl_bottom).visibility = View.GONE
        this.findViewById<View>(R.id.v_bottom).visibility = View.GONE
        this.findViewById<ImageView>(R.id.img_preview).visibility = View.GONE
        this.findViewById<CropImageView>(R.id.cropImageView).visibility = View.GONE
        this.findViewById<ImageView>(R.id.img_back).visibility = View.GONE
        this.findViewById<View>(R.id.capture).visibility = View.VISIBLE
        this.findViewById<TextureView>(R.id.view_finder).visibility = View.VISIBLE
    }

    /**
     * Crop mode is the inverse of capture mode. img_preview stays hidden until next produces a
     * cropped bitmap.
     */
    private fun showCropControls() {
        this.findViewById<FrameLayout>(R.id.fl_bottom).visibility = View.VISIBLE
        this.findViewById<View>(R.id.v_bottom).visibility = View.VISIBLE
        this.findViewById<ImageView>(R.id.img_preview).visibility = View.GONE
        this.findViewById<CropImageView>(R.id.cropImageView).visibility = View.VISIBLE
        this.findViewById<ImageView>(R.id.img_back).visibility = View.VISIBLE
        this.findViewById<View>(R.id.capture).visibility = View.GONE
        this.findViewById<TextureView>(R.id.view_finder).visibility = View.GONE
    }

    /**
     * Counter-rotates the preview about its centre by the display rotation. For example,
     * ROTATION_90 gives postRotate(-90, w/2, h/2). An unrecognised rotation leaves the existing
     * transform in place.
     */
    private fun correctPreviewRotation() {
        val matrix = Matrix()
        val centerX = viewFinder.width / 2f
        val centerY = viewFinder.height / 2f

        val rotationDegrees = when (viewFinder.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        viewFinder.setTransform(matrix)
    }

    /**
     * Returns a new bitmap rotated about its origin; createBitmap resizes the result to hold the
     * rotated content. Passing true enables bilinear filtering.
     */
    fun rotateBitmap(source: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Loads the photo only if the file it points to actually exists.
        if (requestCode == takePhotoRequestCode && resultCode == RESULT_OK
                && photoFile != null && photoFile!!.exists()) {
            loadCapturedPhoto()
            return
        }
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK && data != null) {
            val progressDialog = ProgressDialog.show(this,
                    "Loading", null, true, false)
            Thread {
                val uri = data.data
                if (uri == null) {
                    runOnUiThread {
                        finish()
                    }
                } else {
                    // The stream is opened a second time for EXIF because decoding consumes the
                    // first one.
                    var bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    // EXIF correction for picked images runs only on API 24 and above. On older
                    // devices the bitmap is shown exactly as decoded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val exif = contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
                        bitmap = rotateBitmapByExif(exif, bitmap)
                    }
                    runOnUiThread {
                        showCropControls()
                        this.findViewById<CropImageView>(R.id.cropImageView).setImageToCrop(bitmap)
                        progressDialog.dismiss()
                    }
                }
            }.start()
            return
        } else {
            // Any other outcome, including a cancelled picker, closes the activity without setting
            // a result.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prepares the SmartCropper detector before any image reaches the crop view.
        SmartCropper.buildImageDetector(this)
        viewFinder = this.findViewById(R.id.view_finder)

        showCaptureControls()
        this.findViewById<ImageView>(R.id.img_next).setOnClickListener {

            // crop() returns the region inside the crop view's selected corners. The controls then
            // switch to preview mode with done and rotate shown.
            val bitmap = this.findViewById<CropImageView>(R.id.cropImageView)
                    .crop()
            this.findViewById<ImageView>(R.id.img_preview).setImageBitmap(bitmap)
            this.findViewById<CropImageView>(R.id.cropImageView).visibility = View.GONE
            this.findViewById<ImageView>(R.id.img_preview).visibility = View.VISIBLE
            this.findViewById<ImageView>(R.id.img_next).visibility = View.GONE
            this.findViewById<ImageView>(R.id.img_done).visibility = View.VISIBLE
            this.findViewById<ImageView>(R.id.img_rotate).visibility = View.VISIBLE
            currentBitmap = bitmap
        }

        this.findViewById<ImageView>(R.id.img_rotate).setOnClickListener {
            // Only the view is animated here; the bitmap keeps its pixels until done.
            rotationAngle -= 90f
            this.findViewById<ImageView>(R.id.img_preview).animate()
                    .rotation(rotationAngle).setDuration(300).start()
        }
        this.findViewById<ImageView>(R.id.img_done).setOnClickListener {
            val matrix = Matrix()
            // Applies the whole accumulated angle in one step. For example, two taps give -180, an
            // upside-down copy.
            matrix.setRotate(rotationAngle)

            currentBitmap = Bitmap.createBitmap(currentBitmap!!, 0, 0, currentBitmap!!.width,
                    currentBitmap!!.height, matrix, true)
            // The view rotation is reset because the bitmap now carries the rotation itself, and
            // keeping both would rotate twice.
            this.findViewById<ImageView>(R.id.img_preview).rotation = 0f
            this.findViewById<ImageView>(R.id.img_preview).setImageBitmap(currentBitmap!!)

            val intent = Intent()
            // A captured photo's file is deleted and then rewritten with the result. A picked
            // image gets a new temp file.
            if (photoFile == null)
                photoFile = createTempImageFile()
            else if (photoFile!!.exists())
                photoFile!!.delete()
            // Saved as JPEG at quality 100; the caller reads the path from the "scan_result"
            // extra.
            FileOutputStream(photoFile!!).use { currentBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            intent.putExtra("scan_result", photoFile!!.path)
            setResult(RESULT_OK, intent)
            finish()
        }
        this.findViewById<ImageView>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }


        if (hasCameraPermissions()) {
            // Posting defers binding until viewFinder is attached, because bindCameraUseCases
            // reads its display.
            viewFinder.post { bindCameraUseCases() }
        } else ActivityCompat.requestPermissions(
                this, requiredPermissions, permissionRequestCode
        )

        // Reapplies the preview transform after every layout change, such as the size changing on
        // rotation.
        viewFinder.addOnLayoutChangeListener { _, _, _, _, _,
                                               _, _, _, _ ->
            correctPreviewRotation()
        }
        this.findViewById<ImageView>(R.id.img_image).setOnClickListener {
            launchDocumentPicker()
        }
        this.findViewById<ImageView>(R.id.img_back_2).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * True only when every entry in requiredPermissions, currently just CAMERA, is granted.
     */
    private fun hasCameraPermissions() = requiredPermissions.all {
        ContextCompat.checkSelfPermission(
                baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // If permission is refused, the user sees a toast and the activity closes, since the
            // screen needs the camera.
            if (hasCameraPermissions()) viewFinder.post { bindCameraUseCases() }
            else {
                Toast.makeText(
                        this,
                        "Permissions not granted by the user.",
                        Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }
}
