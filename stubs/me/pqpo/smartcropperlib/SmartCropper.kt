// Stand-in for SmartCropper, which no registry here serves. Its edge detector is in
// view/CropImageView and works on the pixels alone.
package me.pqpo.smartcropperlib

import android.content.Context

object SmartCropper {
    /** Sets up the edge detector: the replacement has no model file to load. */
    fun buildImageDetector(context: Context) {}
}
