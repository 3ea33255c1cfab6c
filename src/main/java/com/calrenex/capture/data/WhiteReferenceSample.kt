/*
 * Holds averaged channel values and exposure of a white reference patch, and derives a colour
 * spread and a usability check from them.
 */
package com.calrenex.capture.data

import kotlin.math.max
import kotlin.math.min

/** Averaged colour and exposure of a white reference sample. */
data class WhiteReferenceSample(
    val red: Float,
    val green: Float,
    val blue: Float,
    val brightness: Float,
    val overexposure: Float,
) {
    /**
     * Widest channel gap divided by the channel mean, with the mean floored at 1; e.g. 200, 180
     * and 160 give 40 / 180 ≈ 0.22.
     */
    val neutralSpread: Float
        get() = (max(red, max(green, blue)) - min(red, min(green, blue))) /
            max(1f, (red + green + blue) / 3f)

    val usable: Boolean
        get() = brightness in 40f..250f &&
            overexposure < 0.25f &&
            red > 12f &&
            green > 12f &&
            blue > 12f
}
