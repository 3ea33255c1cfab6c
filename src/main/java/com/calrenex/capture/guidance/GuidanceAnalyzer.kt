/*
 * Runs face detection on each CameraX analysis frame and passes face, tongue and lighting
 * estimates to a GuidanceEngine, whose result goes to onGuidance. A white reference can be sampled
 * from the same frame first. Torch, flash and white-balance settings are read through lambdas on
 * every frame, so each call sees current state. A frame is closed at once when it has no media
 * image, otherwise only after detection completes.
 */
package com.calrenex.capture.guidance

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.calrenex.capture.data.WhiteBalanceProfile
import com.calrenex.capture.data.WhiteReferenceSample

class GuidanceAnalyzer(
    private val engine: GuidanceEngine,
    private val estimator: TongueRegionEstimator,
    private val torchEnabled: () -> Boolean,
    private val flashAvailable: () -> Boolean,
    private val whiteBalanceProfile: () -> WhiteBalanceProfile?,
    private val whiteReferenceEnabled: () -> Boolean,
    private val onWhiteReference: (WhiteReferenceSample) -> Unit,
    private val onGuidance: (GuidanceFrame) -> Unit,
) : ImageAnalysis.Analyzer, AutoCloseable {
    /**
     * Fast mode with landmarks, contours and classification off; only face bounding boxes are used
     * below.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .build(),
    )

    override fun analyze(image: ImageProxy) {
        if (whiteReferenceEnabled()) {
            // Sampling happens before the frame is handed to the detector or closed; a null sample
            // is dropped.
            estimator.sampleWhiteReference(image)?.let(onWhiteReference)
        }
        val mediaImage = image.image
        if (mediaImage == null) {
            // Without a media image the engine gets a no-face input, which resets it to face
            // searching.
            onGuidance(
                engine.update(
                    GuidanceInput(
                        faceDetected = false,
                        tongue = null,
                        lighting = LightingSample(0f, 0f, 0f),
                        torchEnabled = torchEnabled(),
                        flashAvailable = flashAvailable(),
                    ),
                ),
            )
            image.close()
            return
        }

        // Passing the rotation lets detection see the frame upright.
        val input = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
        // Closing in the complete listener keeps the frame open while the success or failure
        // listener still reads it.
        detector.process(input)
            .addOnSuccessListener { faces ->
                val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                // With several faces, the one with the largest box area is used; lighting is
                // sampled even when no face was found.
                val lighting = estimator.sampleLighting(image, face, whiteBalanceProfile())
                val tongue = if (face != null) estimator.estimate(image, face, whiteBalanceProfile()) else null
                onGuidance(
                    engine.update(
                        GuidanceInput(
                            faceDetected = face != null,
                            tongue = tongue,
                            lighting = lighting,
                            torchEnabled = torchEnabled(),
                            flashAvailable = flashAvailable(),
                        ),
                    ),
                )
            }
            .addOnFailureListener {
                // A detection failure is reported like a frame with no face, which resets the
                // engine.
                onGuidance(
                    engine.update(
                        GuidanceInput(
                            faceDetected = false,
                            tongue = null,
                            lighting = LightingSample(0f, 0f, 0f),
                            torchEnabled = torchEnabled(),
                            flashAvailable = flashAvailable(),
                        ),
                    ),
                )
            }
            .addOnCompleteListener { image.close() }
    }

    override fun close() {
        detector.close()
    }
}
