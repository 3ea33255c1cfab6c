/*
 * Holds the outcome of cropping a tongue region from a source image and turns it into the JSON
 * payload meant as model input. A crop counts as usable only when its status is READY and its file
 * exists as a regular file. analysisPayload writes the sizes, bounds, detection confidence, color
 * features and any white-balance gains, and writes absent values as JSON null.
 */
package com.calrenex.capture.guidance

import android.graphics.Rect
import com.calrenex.capture.data.WhiteBalanceProfile
import java.io.File
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

data class TongueCropResult(
    val status: TongueCropStatus,
    val message: String,
    val cropFile: File?,
    val cropBounds: Rect?,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val cropWidth: Int,
    val cropHeight: Int,
    val faceDetected: Boolean,
    val confidence: Float,
    val colorFeatures: TongueColorFeatures?,
) {
    /**
     * True only for a READY result whose crop file is non-null and exists as a regular file, so a
     * NEEDS_RETAKE status or a missing file both give false.
     */
    val isModelReady: Boolean
        get() = status == TongueCropStatus.READY && cropFile?.isFile == true

    /**
     * Builds a new object on each call, and the status is lowercased with the root locale, so
     * READY is always written as "ready" whatever the device language.
     */
    @Throws(JSONException::class)
    fun analysisPayload(whiteBalance: WhiteBalanceProfile?, sourceImageName: String): JSONObject {
        return JSONObject()
            .put("schema_version", "tongue-model-input/1.0")
            .put("status", status.name.lowercase(Locale.ROOT))
            .put("source_image", sourceImageName)
            .put("tongue_image", cropFile?.name ?: JSONObject.NULL)
            .put(
                "source_size",
                JSONObject()
                    .put("width", sourceWidth)
                    .put("height", sourceHeight)
            )
            .put(
                "crop_size",
                JSONObject()
                    .put("width", cropWidth)
                    .put("height", cropHeight)
            )
            .put("face_detected", faceDetected)
            .put("confidence", confidence)
            .put(
                "roi",
                cropBounds?.let {
                    JSONObject()
                        .put("left", it.left)
                        .put("top", it.top)
                        .put("right", it.right)
                        .put("bottom", it.bottom)
                } ?: JSONObject.NULL
            )
            .put("color_features", colorFeatures?.toJson() ?: JSONObject.NULL)
            .put(
                "preprocessing",
                JSONObject()
                    .put("pipeline_version", "tongue-crop-v1")
                    .put("orientation", "upright")
                    .put("color_space", "sRGB")
                    .put("white_balance_applied", whiteBalance != null)
                    .put(
                        "white_balance",
                        whiteBalance?.let {
                            JSONObject()
                                .put("red_gain", it.redGain)
                                .put("green_gain", it.greenGain)
                                .put("blue_gain", it.blueGain)
                                .put("calibrated_at", it.calibratedAt)
                        } ?: JSONObject.NULL
                    )
                    .put("recommended_model_input", "RGB square crop, values normalized to 0..1")
            )
            .put(
                "model",
                JSONObject()
                    .put("status", "not_run")
                    .put("model_id", JSONObject.NULL)
                    .put("diagnosis", JSONObject.NULL)
            )
    }
}
