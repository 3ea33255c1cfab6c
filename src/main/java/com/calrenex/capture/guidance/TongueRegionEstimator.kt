/*
 * Estimates where reddish, tongue-like pixels gather in the lower part of a detected face,
 * measures the average color of a central reference area, and summarizes brightness, overexposure
 * and color cast for a YUV camera frame. Each public method walks a coarse grid of pixels, reads
 * luma from plane 0 and chroma from planes 1 and 2 at half resolution, and converts through the
 * shared integer `yuvToRgb` helper. When a `WhiteBalanceProfile` is given, its per-channel gains
 * scale RGB before pixels are classified or the cast is measured. The class holds no state, so
 * calls are independent and may come in any order.
 */
package com.calrenex.capture.guidance

import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.face.Face
import com.calrenex.capture.data.WhiteBalanceProfile
import com.calrenex.capture.data.WhiteReferenceSample
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class TongueRegionEstimator {
    /**
     * Returns null when the frame has fewer than three planes, when the clamped face box is under
     * 40 px on either side, when the mouth window is empty, or when no sampled pixel matches.
     * Otherwise it returns a weighted centroid of the matching pixels with visibility and
     * confidence.
     */
    fun estimate(
        image: ImageProxy,
        face: Face,
        whiteBalance: WhiteBalanceProfile? = null
    ): TongueEstimate? {
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0 || image.planes.size < 3) return null

        val faceBox = clampRect(face.boundingBox, width, height)
        val boxWidth = faceBox.width()
        val boxHeight = faceBox.height()
        if (boxWidth < 40 || boxHeight < 40) return null

        // Mouth area: lower part of the face box, extended slightly below the chin
        val left = faceBox.left + (boxWidth * 0.19f).toInt()
        val right = faceBox.left + (boxWidth * 0.81f).toInt()
        val top = faceBox.top + (boxHeight * 0.58f).toInt()
        val bottom = min(height - 1, faceBox.bottom + (boxHeight * 0.13f).toInt())
        if (right <= left || bottom <= top) return null

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        // Grid stride grows with face size. A 360 px box gives a step of 5, so about 60 columns
        // across the 0.19–0.81 window. Boxes narrower than 216 px use the minimum of 2.
        val step = max(2, boxWidth / 72)

        var weight = 0f
        var centroidX = 0f
        var centroidY = 0f
        var tongueLikeCount = 0
        var sampleCount = 0

        // The ranges are inclusive, so the right and bottom edges are sampled too.
        for (y in top..bottom step step) {
            for (x in left..right step step) {
                val yIndex = y * yPlane.rowStride + x * yPlane.pixelStride
                // Chroma is read at half the luma coordinates in both directions. Positions past a
                // buffer's limit are skipped and do not count toward `sampleCount`.
                val uvX = x / 2
                val uvY = y / 2
                val uIndex = uvY * uPlane.rowStride + uvX * uPlane.pixelStride
                val vIndex = uvY * vPlane.rowStride + uvX * vPlane.pixelStride
                if (yIndex >= yBuffer.limit() || uIndex >= uBuffer.limit() || vIndex >= vBuffer.limit()) continue

                val luma = yBuffer[yIndex].toInt() and 0xFF
                val u = uBuffer[uIndex].toInt() and 0xFF
                val v = vBuffer[vIndex].toInt() and 0xFF
                val (rawRed, rawGreen, rawBlue) = yuvToRgb(luma, u, v)
                // With no profile each gain is 1. The scaled value is clamped to 0..255 before the
                // thresholds are tested.
                val red = (rawRed * (whiteBalance?.redGain ?: 1f)).toInt().coerceIn(0, 255)
                val green = (rawGreen * (whiteBalance?.greenGain ?: 1f)).toInt().coerceIn(0, 255)
                val blue = (rawBlue * (whiteBalance?.blueGain ?: 1f)).toInt().coerceIn(0, 255)
                // A pixel matches only when all five tests hold. For example, R 150, G 90, B 100
                // at luma 120 passes. R 200, G 100 fails, because a gap of 100 exceeds 92.
                val redEnough = red > 72
                val notHighlight = luma < 246
                val notTooDark = luma >= 38
                val reddish = red > green + 10 && red > blue + 3
                val redGreenGapInRange = red - green in 10..92
                // Pixels lower in the mouth area count more
                val inLowerFaceWeight = 0.55f + 0.45f * ((y - top).toFloat() / (bottom - top).toFloat())

                if (redEnough && notHighlight && notTooDark && reddish && redGreenGapInRange) {
                    weight += inLowerFaceWeight
                    centroidX += x * inLowerFaceWeight
                    centroidY += y * inLowerFaceWeight
                    tongueLikeCount += 1
                }
                sampleCount += 1
            }
        }

        // Weight is zero only when no sample matched, so a frame with no tongue-like pixels yields
        // null rather than an estimate with visible set to false.
        if (sampleCount == 0 || weight == 0f) return null
        val likeRatio = tongueLikeCount.toFloat() / sampleCount.toFloat()

        // The centroid is divided by full frame size, so the coordinates are 0..1 within the
        // frame, not within the face box. Visibility needs at least 12 matches and a ratio of at
        // least 3.5%. Confidence reaches 1 at an 18% ratio, so a ratio of 0.09 gives 0.5.
        return TongueEstimate(
            normalizedX = (centroidX / weight) / width.toFloat(),
            normalizedY = (centroidY / weight) / height.toFloat(),
            visible = tongueLikeCount >= 12 && likeRatio >= 0.035f,
            confidence = (likeRatio / 0.18f).coerceIn(0f, 1f)
        )
    }

    /**
     * Averages RGB over a central window spanning 27%–73% of each axis. Returns null when fewer
     * than 24 samples fall in the usable luma range.
     */
    fun sampleWhiteReference(image: ImageProxy): WhiteReferenceSample? {
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0 || image.planes.size < 3) return null

        val sampleRect = Rect(
            (width * 0.27f).toInt(),
            (height * 0.27f).toInt(),
            (width * 0.73f).toInt(),
            (height * 0.73f).toInt()
        )
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        // For a 640 px wide frame the window is 172..467, 295 px wide, giving a step of 4.
        val step = max(3, sampleRect.width() / 72)

        var sumR = 0L
        var sumG = 0L
        var sumB = 0L
        var overexposedCount = 0
        var count = 0
        var totalCount = 0

        for (y in sampleRect.top until sampleRect.bottom step step) {
            for (x in sampleRect.left until sampleRect.right step step) {
                val yIndex = y * yPlane.rowStride + x * yPlane.pixelStride
                val uvX = x / 2
                val uvY = y / 2
                val uIndex = uvY * uPlane.rowStride + uvX * uPlane.pixelStride
                val vIndex = uvY * vPlane.rowStride + uvX * vPlane.pixelStride
                if (yIndex >= yBuffer.limit() || uIndex >= uBuffer.limit() || vIndex >= vBuffer.limit()) continue

                val luma = yBuffer[yIndex].toInt() and 0xFF
                // `totalCount` includes dark and clipped samples, so overexposure is a fraction of
                // all samples. Only luma 35..245 enters the color means, which keeps clipped
                // highlights from pulling them toward white.
                totalCount += 1
                if (luma >= 246) overexposedCount += 1
                if (luma < 35 || luma >= 246) continue

                val u = uBuffer[uIndex].toInt() and 0xFF
                val v = vBuffer[vIndex].toInt() and 0xFF
                val (red, green, blue) = yuvToRgb(luma, u, v)
                sumR += red
                sumG += green
                sumB += blue
                count += 1
            }
        }

        if (totalCount == 0 || count < 24) return null
        val meanR = sumR.toFloat() / count.toFloat()
        val meanG = sumG.toFloat() / count.toFloat()
        val meanB = sumB.toFloat() / count.toFloat()
        return WhiteReferenceSample(
            red = meanR,
            green = meanG,
            blue = meanB,
            brightness = (meanR + meanG + meanB) / 3f,
            overexposure = overexposedCount.toFloat() / totalCount.toFloat()
        )
    }

    /**
     * Never returns null. Invalid frames or windows under 8 px give an all-zero sample. Without a
     * face it uses a central window covering 20%–80% of the width and 15%–85% of the height. Only
     * the luma plane is required; chroma and RGB sums are gathered when planes 1 and 2 exist.
     */
    fun sampleLighting(
        image: ImageProxy,
        face: Face?,
        whiteBalance: WhiteBalanceProfile? = null
    ): LightingSample {
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0 || image.planes.isEmpty()) {
            return LightingSample(0f, 0f, 0f)
        }

        val rect = face?.let { clampRect(it.boundingBox, width, height) } ?: Rect(
            (width * 0.20f).toInt(),
            (height * 0.15f).toInt(),
            (width * 0.80f).toInt(),
            (height * 0.85f).toInt()
        )
        if (rect.width() < 8 || rect.height() < 8) {
            return LightingSample(0f, 0f, 0f)
        }

        val yPlane = image.planes[0]
        val uPlane = image.planes.getOrNull(1)
        val vPlane = image.planes.getOrNull(2)
        val yBuffer = yPlane.buffer
        var sumY = 0L
        var overexposedCount = 0
        var sumU = 0L
        var sumV = 0L
        var sumR = 0L
        var sumG = 0L
        var sumB = 0L
        var count = 0
        // The divisor of 64 makes this grid slightly denser than the divisor of 72 used by the
        // other methods.
        val step = max(3, rect.width() / 64)

        for (y in rect.top until rect.bottom step step) {
            for (x in rect.left until rect.right step step) {
                val yIndex = y * yPlane.rowStride + x * yPlane.pixelStride
                // Only the luma bounds check decides whether a sample is counted.
                if (yIndex >= yBuffer.limit()) continue
                val luma = yBuffer[yIndex].toInt() and 0xFF
                sumY += luma
                if (luma >= 246) overexposedCount += 1

                if (uPlane != null && vPlane != null) {
                    val uvX = x / 2
                    val uvY = y / 2
                    val uIndex = uvY * uPlane.rowStride + uvX * uPlane.pixelStride
                    val vIndex = uvY * vPlane.rowStride + uvX * vPlane.pixelStride
                    if (uIndex < uPlane.buffer.limit() && vIndex < vPlane.buffer.limit()) {
                        sumU += uPlane.buffer[uIndex].toInt() and 0xFF
                        sumV += vPlane.buffer[vIndex].toInt() and 0xFF
                        // RGB sums are accumulated only when a profile is given, because they feed
                        // only the white-balanced branch of the cast measure.
                        if (whiteBalance != null) {
                            val (red, green, blue) = yuvToRgb(
                                luma,
                                uPlane.buffer[uIndex].toInt() and 0xFF,
                                vPlane.buffer[vIndex].toInt() and 0xFF
                            )
                            sumR += (red * whiteBalance.redGain).toInt().coerceIn(0, 255)
                            sumG += (green * whiteBalance.greenGain).toInt().coerceIn(0, 255)
                            sumB += (blue * whiteBalance.blueGain).toInt().coerceIn(0, 255)
                        }
                    }
                }

                count += 1
            }
        }

        if (count == 0) return LightingSample(0f, 0f, 0f)
        val meanU = sumU.toFloat() / count.toFloat()
        val meanV = sumV.toFloat() / count.toFloat()
        // Without white balance: chroma distance from neutral; with it: channel spread in percent
        val colorCast = if (whiteBalance == null) {
            sqrt((meanU - 128f) * (meanU - 128f) + (meanV - 128f) * (meanV - 128f))
        } else {
            val meanR = sumR.toFloat() / count.toFloat()
            val meanG = sumG.toFloat() / count.toFloat()
            val meanB = sumB.toFloat() / count.toFloat()
            val channelMean = (meanR + meanG + meanB) / 3f
            val maxChannel = maxOf(meanR, meanG, meanB)
            val minChannel = minOf(meanR, meanG, meanB)
            ((maxChannel - minChannel) / max(1f, channelMean)) * 100f
        }

        return LightingSample(
            brightness = sumY.toFloat() / count.toFloat(),
            overexposure = overexposedCount.toFloat() / count.toFloat(),
            colorTint = colorCast
        )
    }

    /**
     * Keeps left and top within 0..width−1 or 0..height−1, and right and bottom within 1..width or
     * 1..height. A box wholly outside the frame collapses to a 1 px strip, which callers reject
     * with their minimum size checks. For example, left −30 and right 50 becomes 0..50.
     */
    private fun clampRect(rect: Rect, width: Int, height: Int): Rect {
        return Rect(
            rect.left.coerceIn(0, width - 1),
            rect.top.coerceIn(0, height - 1),
            rect.right.coerceIn(1, width),
            rect.bottom.coerceIn(1, height)
        )
    }

    // Integer BT.601 YUV to RGB conversion
    private fun yuvToRgb(y: Int, u: Int, v: Int): Triple<Int, Int, Int> {
        // Luma below 16 is floored to black. The coefficients are scaled by 256, and adding 128
        // before the shift rounds to nearest. For example, Y 235 with U = V = 128 gives (298 × 219
        // + 128) >> 8 = 255.
        val c = max(y - 16, 0)
        val d = u - 128
        val e = v - 128
        val red = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
        val green = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
        val blue = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
        return Triple(red, green, blue)
    }
}
