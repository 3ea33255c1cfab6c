// Stand-in for CameraX (androidx.camera.core), not the real library: no real camera. Use cases get
// their frames and still pictures from the JPEG the stand-in ProcessCameraProvider is given.
package androidx.camera.core

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

abstract class UseCase internal constructor() {
    /** The bound camera's JPEG; null while unbound. */
    @Volatile
    internal var jpegSource: (() -> File?)? = null
}

class Preview private constructor() : UseCase() {
    @Volatile
    private var surfaceProvider: SurfaceProvider? = null
    private var shown: Bitmap? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    internal fun show(frame: YuvFrame) {
        if (frame.bitmap !== shown) {
            shown = frame.bitmap
            surfaceProvider?.onFrame(frame.bitmap)
        }
    }

    /** Stand-in shape: receives the frame bitmap instead of a surface request. */
    fun interface SurfaceProvider {
        fun onFrame(bitmap: Bitmap)
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    /** Keep-only-latest: a frame is dropped while the previous one is still open. */
    internal fun deliver(frame: YuvFrame) {
        val (executor, target) = analyzer ?: return
        if (!busy.compareAndSet(false, true)) return
        val image = frame.toImageProxy { busy.set(false) }
        try {
            executor.execute { target.analyze(image) }
        } catch (_: RejectedExecutionException) {
            busy.set(false)
        }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

class ImageCapture private constructor() : UseCase() {
    /** Writes the camera's current JPEG to the output file. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val source = jpegSource?.invoke()
        executor.execute {
            if (source == null || !source.isFile) {
                callback.onError(ImageCaptureException("Camera is not bound or has no picture", null))
            } else {
                runCatching { source.copyTo(outputFileOptions.file, overwrite = true) }
                    .onSuccess { callback.onImageSaved(OutputFileResults(Uri.fromFile(it))) }
                    .onFailure { callback.onError(ImageCaptureException(it.message ?: "Saving the picture failed", it)) }
            }
        }
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        fun build() = ImageCapture()
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
