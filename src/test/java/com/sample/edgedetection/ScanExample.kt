/*
 * Runs one full scan: grants the camera, captures the camera.image JPEG, crops it with img_next,
 * saves it with img_done and prints the saved file's path and pixel size.
 */
package com.sample.edgedetection

import android.graphics.BitmapFactory
import android.os.Looper.getMainLooper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the calling app and the system around MainActivity under Robolectric, with the
 * JPEG named by -Dcamera.image as the camera's picture:
 * mvn test -Dtest=ScanExample -Dcamera.image=photo.jpg
 */
@RunWith(RobolectricTestRunner::class)
class ScanExample {
    @Test
    fun scan() {
        val activity = startScanner(grantCamera = true)
        shadowOf(getMainLooper()).idle()
        activity.findViewById<View>(R.id.capture).performClick()
        // Times out if camera.image is unset or unreadable, since capture then only shows an error
        // toast.
        waitUntil { croppable(activity) != null }
        activity.findViewById<View>(R.id.img_next).performClick()
        activity.findViewById<View>(R.id.img_done).performClick()
        val path = shadowOf(activity).resultIntent.getStringExtra("scan_result")
        val saved = BitmapFactory.decodeFile(path)
        println("scan_result: $path (${saved.width}x${saved.height})")
    }
}
