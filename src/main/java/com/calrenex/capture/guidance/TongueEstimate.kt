/*
 * Carries a tongue position, its visibility and a confidence value.
 */
package com.calrenex.capture.guidance

data class TongueEstimate(
    val normalizedX: Float,
    val normalizedY: Float,
    val visible: Boolean,
    val confidence: Float,
)
