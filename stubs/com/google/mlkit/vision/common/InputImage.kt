// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), not the real library: it keeps
// the image size and measures the image's mean luma, which is all the stand-in face detector reads.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import kotlin.math.max

class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    internal val meanLuma: Float,
) {
    companion object {
        /** Mean of the Y plane on a grid of about 64 x 64 samples. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            return InputImage(image.width, image.height, rotationDegrees, meanOnGrid(image.width, image.height) { x, y ->
                plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
            })
        }

        /** Mean of the BT.601 luma of the pixels on a grid of about 64 x 64 samples. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            InputImage(bitmap.width, bitmap.height, rotationDegrees, meanOnGrid(bitmap.width, bitmap.height) { x, y ->
                val pixel = bitmap.getPixel(x, y)
                (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000
            })

        private fun meanOnGrid(width: Int, height: Int, luma: (Int, Int) -> Int): Float {
            var sum = 0L
            var count = 0
            for (y in 0 until height step max(1, height / 64)) for (x in 0 until width step max(1, width / 64)) {
                sum += luma(x, y)
                count++
            }
            return if (count == 0) 0f else sum.toFloat() / count
        }
    }
}
