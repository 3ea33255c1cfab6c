/*
 * Turns a capture's JSON metadata file into a typed snapshot of its profile, capture quality
 * readings and tongue-crop status. readMetadata does not throw. Missing keys get per-field
 * defaults, and any failure to read or parse the file gives a default record stamped with the
 * image file's modification time.
 */
package com.calrenex.capture.data

import java.time.Instant
import kotlin.io.readText
import kotlin.text.Charsets
import org.json.JSONObject

data class CaptureMetadata(
    val createdAt: Instant,
    val profileId: String,
    val profileName: String,
    val source: String,
    val phase: String,
    val message: String,
    val brightness: Float,
    val overexposure: Float,
    val tongueConfidence: Float,
    val stableProgress: Float,
    val centered: Boolean,
    val tongueVisible: Boolean,
    val tongueCropReady: Boolean,
    val tongueCropMessage: String,
    val modelStatus: String,
)

fun LocalCapture.readMetadata(): CaptureMetadata =
    runCatching {
        val root = JSONObject(metadataFile.readText(Charsets.UTF_8))
        /**
         * The tongue_crop object and its nested analysis object are optional. When they are
         * absent, the crop flag becomes false and the crop message and model status become empty
         * strings.
         */
        val nested = root.optJSONObject("tongue_crop")
        val analysis = nested?.optJSONObject("analysis")
        CaptureMetadata(
            createdAt = runCatching { Instant.parse(root.optString("created_at")) }
                .getOrDefault(Instant.ofEpochMilli(imageFile.lastModified())),
            profileId = root.optString("profile_id"),
            profileName = root.optString("profile_name", "本人"),
            source = root.optString("source", "camera"),
            phase = root.optString("phase"),
            message = root.optString("message"),
            brightness = root.optDouble("brightness", 0.0).toFloat(),
            overexposure = root.optDouble("overexposure", 0.0).toFloat(),
            tongueConfidence = root.optDouble("tongue_confidence", 0.0).toFloat(),
            stableProgress = root.optDouble("stable_progress", 0.0).toFloat(),
            centered = root.optBoolean("centered", false),
            tongueVisible = root.optBoolean("tongue_visible", false),
            tongueCropReady = nested?.optString("status") == "ready",
            tongueCropMessage = nested?.optString("message").orEmpty(),
            modelStatus = analysis?.optJSONObject("model")?.optString("status").orEmpty(),
        )
    }.getOrElse {
        // These values match the per-field defaults above, so callers see the same result whether
        // one key is missing or the whole file cannot be read.
        CaptureMetadata(
            createdAt = Instant.ofEpochMilli(imageFile.lastModified()),
            profileId = "",
            profileName = "本人",
            source = "camera",
            phase = "",
            message = "",
            brightness = 0f,
            overexposure = 0f,
            tongueConfidence = 0f,
            stableProgress = 0f,
            centered = false,
            tongueVisible = false,
            tongueCropReady = false,
            tongueCropMessage = "",
            modelStatus = "",
        )
    }
