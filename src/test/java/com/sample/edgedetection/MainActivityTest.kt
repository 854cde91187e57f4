/*
 * Drives MainActivity under Robolectric: the top-level helpers start it with or without the camera
 * permission, pump the main looper while worker threads load pictures, and read the bitmap off the
 * crop view, and ScanExample shares them. The test class builds synthetic JPEG documents, answers
 * the picker through the activity's shadow, and walks each screen, checking view visibilities
 * after every step. Each flow must follow the screen order: a picture has to reach the crop view
 * (pickDocument or waitUntil) before img_next is tapped, and img_next must come before img_done,
 * which reads the cropped preview.
 */
package com.sample.edgedetection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import me.pqpo.smartcropperlib.view.CropImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Runs the main looper until [done] holds, while the activity's worker threads load pictures. */
fun waitUntil(done: () -> Boolean) {
    // Gives up after 1000 rounds of about 10 ms sleep each, roughly ten seconds plus idle time;
    // the looper is idled before each check so results posted back from worker threads have run.
    repeat(1000) {
        shadowOf(getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    // fail throws an AssertionError, so the calling test fails rather than carrying on with
    // nothing loaded.
    fail("timed out")
}

/**
 * The grant has to precede setup(), which runs create, start, resume and visible, so the activity
 * sees the permission from its first callbacks.
 */
fun startScanner(grantCamera: Boolean): MainActivity {
    if (grantCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Null until a picture has been set on the crop view, or if its drawable is not a BitmapDrawable.
 */
fun croppable(activity: MainActivity): Bitmap? =
        (activity.findViewById<CropImageView>(R.id.cropImageView).drawable as? BitmapDrawable)?.bitmap

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** A white 300x200 JPEG holding a dark 160x100 document, tagged with the EXIF [orientation]. */
    private fun picture(orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        // The dark rectangle spans x 60 to 220 and y 50 to 150, so a correct crop is 160x100,
        // which the crop test checks within 4 px.
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        Canvas(bitmap).drawRect(60f, 50f, 220f, 150f, Paint().apply { color = Color.DKGRAY })
        val file = File.createTempFile("picture", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The tag is written into the finished JPEG and saveAttributes rewrites the file; with
        // ROTATE_90 the 300x200 picture is expected to arrive as 200x300.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        return file
    }

    /**
     * Visibilities come back in the order of ids so they compare directly against expected lists.
     */
    private fun visibility(activity: MainActivity, vararg ids: Int) =
            ids.map { activity.findViewById<View>(it).visibility }

    /** Taps img_image and answers the picker with [result]; returns the picker's intent. */
    private fun pick(activity: MainActivity, resultCode: Int, result: Intent): Intent {
        activity.findViewById<View>(R.id.img_image).performClick()
        // nextStartedActivityForResult is null if the tap started nothing, so the .intent access
        // then fails the test.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // receiveResult pairs the result with the request's code and delivers it to the activity's
        // onActivityResult.
        shadowOf(activity).receiveResult(request, resultCode, result)
        return request
    }

    /** Picks a [picture] and waits until it is on the crop view; returns the picker's intent. */
    private fun pickDocument(activity: MainActivity, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Intent {
        val request = pick(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(orientation))))
        // The picked picture is loaded off the main thread, so polling is needed before the crop
        // view has it.
        waitUntil { croppable(activity) != null }
        return request
    }

    @Test
    fun opensInCaptureStateAsksForCameraAndBindsItOnceGranted() {
        val activity = startScanner(grantCamera = false)
        assertEquals(List(2) { View.VISIBLE }, visibility(activity, R.id.capture, R.id.view_finder))
        assertEquals(List(4) { View.GONE },
                visibility(activity, R.id.cropImageView, R.id.img_preview, R.id.fl_bottom, R.id.v_bottom))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        val viewFinder = activity.findViewById<TextureView>(R.id.view_finder)
        assertNull(viewFinder.surfaceTexture)

        // The shadow grant comes first so the permission state agrees with the granted result
        // passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Runs whatever the activity posted while handling the result, including the camera
        // binding.
        shadowOf(getMainLooper()).idle()
        assertNotNull(viewFinder.surfaceTexture)
    }

    @Test
    fun deniedCameraShowsToastAndCloses() {
        val activity = startScanner(grantCamera = false)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun captureShowsTheErrorOrLoadsThePhotoTurnedByExif() {
        System.clearProperty("camera.image")
        val activity = startScanner(grantCamera = true)
        // Lets the camera binding finish before capture is tapped.
        shadowOf(getMainLooper()).idle()
        val capture = activity.findViewById<View>(R.id.capture)
        capture.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("camera.image") == true }

        System.setProperty("camera.image", picture(ExifInterface.ORIENTATION_ROTATE_90).path)
        capture.performClick()
        waitUntil { croppable(activity) != null }
        // ROTATE_90 on the 300x200 picture must give 200x300, so the EXIF turn was applied before
        // cropping.
        assertEquals(listOf(200, 300), croppable(activity)!!.let { listOf(it.width, it.height) })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
                visibility(activity, R.id.cropImageView, R.id.fl_bottom, R.id.capture, R.id.view_finder))
    }

    @Test
    fun pickOpensThePickerAndLoadsThePictureOrCloses() {
        val activity = startScanner(grantCamera = false)
        val request = pickDocument(activity, ExifInterface.ORIENTATION_ROTATE_90)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals("image/*", request.type)
        assertEquals(listOf(200, 300), croppable(activity)!!.let { listOf(it.width, it.height) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cropImageView).visibility)

        val withoutUri = startScanner(grantCamera = false)
        // With RESULT_OK but no data URI the activity finishes only after its worker runs, hence
        // the wait, while a cancelled pick finishes at once.
        pick(withoutUri, Activity.RESULT_OK, Intent())
        waitUntil { withoutUri.isFinishing }
        val cancelled = startScanner(grantCamera = false)
        pick(cancelled, Activity.RESULT_CANCELED, Intent())
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun nextCropsTheDocumentRotateTurnsItAndDoneReturnsTheJpeg() {
        val activity = startScanner(grantCamera = false)
        pickDocument(activity)
        activity.findViewById<View>(R.id.img_next).performClick()
        val preview = activity.findViewById<ImageView>(R.id.img_preview)
        val cropped = (preview.drawable as BitmapDrawable).bitmap
        assertEquals(160f, cropped.width.toFloat(), 4f)
        assertEquals(100f, cropped.height.toFloat(), 4f)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
                visibility(activity, R.id.img_preview, R.id.cropImageView, R.id.img_next, R.id.img_done, R.id.img_rotate))

        activity.findViewById<View>(R.id.img_rotate).performClick()
        // Advances the looper clock one second so any timed work the rotate tap posted on the
        // preview has run before its rotation is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(-90f, preview.rotation)

        activity.findViewById<View>(R.id.img_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = BitmapFactory.decodeFile(shadowOf(activity).resultIntent.getStringExtra("scan_result"))
        // Width and height are swapped relative to the preview's bitmap, so the saved JPEG carries
        // the one quarter turn from img_rotate.
        assertEquals(listOf(cropped.height, cropped.width), listOf(saved.width, saved.height))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheCropScreenCloses() {
        val activity = startScanner(grantCamera = false)
        pickDocument(activity)
        activity.findViewById<View>(R.id.img_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun focusSetsImmersiveModeAndRelayoutTurnsThePreviewUpright() {
        val activity = startScanner(grantCamera = false)
        activity.onWindowFocusChanged(true)
        // Only these three flags are checked; the mask ignores any other system UI bits the
        // activity sets.
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)

        // With the display at ROTATION_90, a 200x400 view finder should be turned -90 degrees
        // about its centre, (100, 200).
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        val viewFinder = activity.findViewById<TextureView>(R.id.view_finder)
        // Laying the view out triggers the activity's relayout handling, which sets the transform
        // read below.
        viewFinder.layout(0, 0, 200, 400)
        assertEquals(Matrix().apply { postRotate(-90f, 100f, 200f) }, viewFinder.getTransform(null))
    }
}
