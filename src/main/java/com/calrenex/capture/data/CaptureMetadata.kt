package com.calrenex.capture.data

import java.time.Instant

/**
 * Capture details read from the JSON beside the image; readMetadata supplies the defaults.
 */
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
