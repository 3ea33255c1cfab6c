/*
 * Decodes an image file into a bitmap capped near a requested size and turned upright according to
 * its EXIF orientation. A first pass reads only the dimensions, and a second pass decodes with a
 * power-of-two sample size. The matrix from orientationTransform is then applied by copying the
 * bitmap. Returns null when the file is missing or cannot be decoded.
 */
package com.calrenex.capture.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max

internal object ImageBitmapLoader {
    fun loadUprightBitmap(file: File, maxDimension: Int): Bitmap? {
        if (!file.isFile) return null

        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A non-positive width or height means the header could not be read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Integer division, so with a longest side of 4000 and maxDimension 1000, sample goes 1,
        // 2, 4 and stops at 4 because 4000/4 is not above 1000.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxDimension) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: return null

        // Any failure while reading EXIF is treated as normal orientation.
        val orientation = runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val transform = orientationTransform(orientation) ?: return decoded

        // If the copy fails, the unrotated decode is returned. The original is recycled only when
        // a new bitmap replaced it, so the returned bitmap is never recycled.
        return runCatching {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, transform, true)
        }.getOrDefault(decoded).also { oriented ->
            if (oriented !== decoded) decoded.recycle()
        }
    }

    /**
     * Normal or unknown orientations give null, so the caller returns the decode without copying.
     * Transpose and transverse apply the rotation first and then the horizontal mirror.
     */
    private fun orientationTransform(orientation: Int): Matrix? = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { setRotate(90f) }
        ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { setRotate(180f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { setRotate(-90f) }
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { setScale(-1f, 1f) }
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply { setScale(1f, -1f) }
        ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply {
            setRotate(90f)
            postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply {
            setRotate(-90f)
            postScale(-1f, 1f)
        }
        else -> null
    }
}
