/*
 * Derives per-channel gains that pull a white reference sample towards neutral grey, stamped with
 * the given calibration time.
 */
package com.calrenex.capture.data

data class WhiteBalanceProfile(
    val redGain: Float,
    val greenGain: Float,
    val blueGain: Float,
    val calibratedAt: String,
) {
    companion object {
        fun from(sample: WhiteReferenceSample, calibratedAt: String): WhiteBalanceProfile {
            val target = ((sample.red + sample.green + sample.blue) / 3f).coerceAtLeast(1f)
            // Each gain scales its channel to the channel mean, clamped to 0.55–1.8, with values
            // below 1 counted as 1; e.g. red 200, green 150, blue 100 give target 150 and gains
            // 0.75, 1.0, 1.5.
            fun gain(value: Float) = (target / value.coerceAtLeast(1f)).coerceIn(0.55f, 1.8f)
            return WhiteBalanceProfile(
                redGain = gain(sample.red),
                greenGain = gain(sample.green),
                blueGain = gain(sample.blue),
                calibratedAt = calibratedAt,
            )
        }
    }
}
