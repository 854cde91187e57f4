// Stand-in for SmartCropper's crop view, which no registry here serves: it finds the document as the
// part of the picture that stands out from the colour at its border, and crops it upright.
package me.pqpo.smartcropperlib.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * Unlike SmartCropper's view, it draws no frame or corner handles and handles no touches, so crop
 * always uses the corners found by setImageToCrop.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var source: Bitmap? = null
    /** Top-left, top-right, bottom-right and bottom-left corners, as x, y pairs. */
    private var corners = FloatArray(8)

    /** Shows [bitmap] and finds the document's corners in it. */
    fun setImageToCrop(bitmap: Bitmap) {
        source = bitmap
        corners = findCorners(bitmap)
        setImageBitmap(bitmap)
    }

    /** Returns what lies inside the corners, straightened to an upright rectangle. */
    fun crop(): Bitmap {
        val c = corners
        val width = max(hypot(c[2] - c[0], c[3] - c[1]), hypot(c[4] - c[6], c[5] - c[7]))
        val height = max(hypot(c[6] - c[0], c[7] - c[1]), hypot(c[4] - c[2], c[5] - c[3]))
        val matrix = Matrix()
        matrix.setPolyToPoly(c, 0, floatArrayOf(0f, 0f, width, 0f, width, height, 0f, height), 0, 4)
        val result = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(source!!, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    private fun findCorners(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val border = (0 until w).flatMap { listOf(pixels[it], pixels[(h - 1) * w + it]) } +
                (0 until h).flatMap { listOf(pixels[it * w], pixels[it * w + w - 1]) }
        val red = border.map { Color.red(it) }.average()
        val green = border.map { Color.green(it) }.average()
        val blue = border.map { Color.blue(it) }.average()
        // The document's corners are the standing-out pixels that go furthest towards each corner.
        val best = IntArray(4) { Int.MIN_VALUE }
        val found = FloatArray(8)
        for (y in 0 until h) for (x in 0 until w) {
            val p = pixels[y * w + x]
            if (abs(Color.red(p) - red) + abs(Color.green(p) - green) + abs(Color.blue(p) - blue) < 100) continue
            for (k in 0..3) {
                val score = when (k) { 0 -> -x - y; 1 -> x - y; 2 -> x + y; else -> y - x }
                if (score <= best[k]) continue
                best[k] = score
                found[2 * k] = (x + if (k == 1 || k == 2) 1 else 0).toFloat()
                found[2 * k + 1] = (y + if (k >= 2) 1 else 0).toFloat()
            }
        }
        if (best[0] == Int.MIN_VALUE) return floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        return found
    }
}
