/*
 * Builds a white reference sample from an image file by averaging a sparse grid of pixels in the
 * central crop of an upright bitmap. The overexposure ratio counts every sampled pixel. The colour
 * average uses only pixels whose brightest channel is between 30 and 251. The bitmap is recycled
 * on every path after loading.
 */
package com.calrenex.capture.data

import android.graphics.Color
import java.io.File
import kotlin.math.max

object WhiteReferenceSampler {
    fun sample(imageFile: File): WhiteReferenceSample? {
        val bitmap = ImageBitmapLoader.loadUprightBitmap(imageFile, 1_600)
            ?: return null
        return try {
            // The crop keeps the central 46% of each axis; e.g. width 1000 gives columns 270 to
            // 729, since right is exclusive.
            val left = (bitmap.width * 0.27f).toInt()
            val right = (bitmap.width * 0.73f).toInt()
            val top = (bitmap.height * 0.27f).toInt()
            val bottom = (bitmap.height * 0.73f).toInt()
            if (right <= left || bottom <= top) return null

            // One stride for both axes, at least 2, gives about 96 samples per row; e.g. crop
            // width 460 gives step 4.
            val step = max(2, (right - left) / 96)
            var redSum = 0L
            var greenSum = 0L
            var blueSum = 0L
            var count = 0
            var total = 0
            var over = 0
            var y = top
            while (y < bottom) {
                var x = left
                while (x < right) {
                    val pixel = bitmap.getPixel(x, y)
                    val red = Color.red(pixel)
                    val green = Color.green(pixel)
                    val blue = Color.blue(pixel)
                    val brightness = max(red, max(green, blue))
                    // Clipped pixels raise the overexposure ratio but, like very dark ones, stay
                    // out of the colour average.
                    total++
                    if (brightness >= 252) over++
                    if (brightness in 30..251) {
                        redSum += red
                        greenSum += green
                        blueSum += blue
                        count++
                    }
                    x += step
                }
                y += step
            }
            // Fewer than 24 mid-range pixels yields no sample rather than an average built from
            // too few points.
            if (count < 24 || total == 0) return null
            val red = redSum.toFloat() / count
            val green = greenSum.toFloat() / count
            val blue = blueSum.toFloat() / count
            WhiteReferenceSample(
                red = red,
                green = green,
                blue = blue,
                brightness = (red + green + blue) / 3f,
                overexposure = over.toFloat() / total.toFloat(),
            )
        } finally {
            bitmap.recycle()
        }
    }
}
