/*
 * Holds one finished capture: the saved and display image files, the tongue crop, the guidance
 * frame and an optional white-balance profile. It also exposes the crop's message and model
 * readiness directly.
 */
package com.calrenex.capture.ui

import com.calrenex.capture.data.WhiteBalanceProfile
import com.calrenex.capture.guidance.GuidanceFrame
import com.calrenex.capture.guidance.TongueCropResult
import java.io.File

internal data class CaptureResult(
    val imageFile: File,
    val displayFile: File,
    val tongueCrop: TongueCropResult,
    val guidance: GuidanceFrame,
    val whiteBalance: WhiteBalanceProfile?,
) {
    val tongueMessage: String
        get() = tongueCrop.message

    val modelReady: Boolean
        get() = tongueCrop.isModelReady
}
