// Stand-in for CameraX (androidx.camera.core), not the real library: no real camera. Frames are made
// from a JPEG (see ProcessCameraProvider) and handed over as YUV_420_888 planes; only the members the
// project calls exist.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val image: Image?
    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

/** One camera frame: the JPEG's pixels as BT.601 video-range Y plane plus half-size U and V planes. */
internal class YuvFrame(val bitmap: Bitmap) {
    val width = bitmap.width
    val height = bitmap.height
    private val chromaWidth = (width + 1) / 2
    private val y = ByteArray(width * height)
    private val u = ByteArray(chromaWidth * ((height + 1) / 2))
    private val v = ByteArray(u.size)

    init {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (row in 0 until height) for (col in 0 until width) {
            val p = pixels[row * width + col]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            y[row * width + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val i = (row / 2) * chromaWidth + col / 2
                u[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                v[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
    }

    fun toImageProxy(onClose: () -> Unit): ImageProxy = FrameProxy(onClose)

    private inner class FrameProxy(private val onClose: () -> Unit) : ImageProxy {
        private val closed = AtomicBoolean(false)
        override val width = this@YuvFrame.width
        override val height = this@YuvFrame.height
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane(y, width), plane(u, chromaWidth), plane(v, chromaWidth))
        override val imageInfo = object : ImageInfo {
            // This is always 0 in this stub. CameraX reports the rotation needed to turn the frame
            // upright for the target orientation, so code that rotates by this value always sees
            // no rotation here.
            override val rotationDegrees = 0
        }
        override val image: Image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = this@FrameProxy.width
            override fun getHeight() = this@FrameProxy.height
            // The timestamp is fixed at 0 here, whereas a real camera image carries its capture
            // timestamp.
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = this@FrameProxy.planes.map { p ->
                object : Plane() {
                    override fun getRowStride() = p.rowStride
                    override fun getPixelStride() = p.pixelStride
                    override fun getBuffer(): ByteBuffer = p.buffer
                }
            }.toTypedArray()
            override fun close() = this@FrameProxy.close()
        }

        override fun close() {
            if (closed.compareAndSet(false, true)) onClose()
        }
    }

    private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
        override val rowStride = stride
        override val pixelStride = 1
    }
}
