// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), not the real library: no
// real camera. The "camera" sees one JPEG: the path in the system property calrenex.camera.jpeg, else
// filesDir/camera-standin.jpg. While use cases are bound it turns that JPEG (re-read when the file
// changes) into frames about ten times a second: Preview shows it, ImageAnalysis gets it as
// YUV_420_888 planes, ImageCapture.takePicture writes the JPEG itself.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.YuvFrame
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.max

class ProcessCameraProvider private constructor(private val context: Context) {
    private val bound = CopyOnWriteArrayList<UseCase>()
    private var camera: Camera? = null
    private var frames: Thread? = null
    private var cached: Pair<String, YuvFrame>? = null

    @Suppress("UNUSED_PARAMETER")
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.forEach { it.jpegSource = ::jpegFile }
        bound.addAll(useCases)
        if (frames == null) {
            frames = thread(isDaemon = true, name = "camera-standin") {
                try {
                    while (true) {
                        currentFrame()?.let { frame ->
                            bound.forEach { useCase ->
                                if (useCase is ImageAnalysis) useCase.deliver(frame)
                                if (useCase is Preview) useCase.show(frame)
                            }
                        }
                        Thread.sleep(100)
                    }
                } catch (_: InterruptedException) {
                }
            }
        }
        return camera ?: Camera().also { camera = it }
    }

    fun unbindAll() {
        frames?.interrupt()
        frames = null
        bound.forEach { it.jpegSource = null }
        bound.clear()
        camera = null
    }

    private fun jpegFile(): File =
        System.getProperty("calrenex.camera.jpeg")?.let(::File) ?: File(context.filesDir, "camera-standin.jpg")

    private fun currentFrame(): YuvFrame? {
        val file = jpegFile()
        if (!file.isFile) return null
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        cached?.takeIf { it.first == key }?.let { return it.second }
        // Analysis-sized frames, like CameraX's default: halve until the longer side is at most 960.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > 960) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        return YuvFrame(bitmap).also { cached = key to it }
    }

    companion object {
        suspend fun awaitInstance(context: Context): ProcessCameraProvider =
            ProcessCameraProvider(context.applicationContext)
    }
}
