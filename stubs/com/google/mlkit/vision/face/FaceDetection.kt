// Stand-in for ML Kit face detection (com.google.mlkit.vision.face), not the real library: it finds
// one face, a fixed centred box (60% of the width and height), when the image's mean luma is at least
// 35 (not dark), and no face otherwise. Options are accepted and not used.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(@Suppress("unused") private val options: FaceDetectorOptions) : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>> = Task.of {
        if (image.meanLuma < 35f) {
            emptyList()
        } else {
            listOf(
                Face(
                    Rect(
                        (image.width * 0.2f).toInt(),
                        (image.height * 0.2f).toInt(),
                        (image.width * 0.8f).toInt(),
                        (image.height * 0.8f).toInt(),
                    ),
                ),
            )
        }
    }

    override fun close() = Unit
}

class Face internal constructor(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
    }
}
