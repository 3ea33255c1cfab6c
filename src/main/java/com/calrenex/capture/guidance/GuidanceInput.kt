/*
 * Immutable bundle of face, tongue, lighting and torch or flash state; tongue is nullable.
 */
package com.calrenex.capture.guidance

data class GuidanceInput(
    val faceDetected: Boolean,
    val tongue: TongueEstimate?,
    val lighting: LightingSample,
    val torchEnabled: Boolean,
    val flashAvailable: Boolean,
)
