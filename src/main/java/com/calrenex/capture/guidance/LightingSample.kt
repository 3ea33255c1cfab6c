/*
 * Per-frame brightness, overexposure and colour tint readings as floats, with no range enforced
 * here.
 */
package com.calrenex.capture.guidance

data class LightingSample(
    val brightness: Float,
    val overexposure: Float,
    val colorTint: Float,
)
