/*
 * Immutable value holding two image files and a tongue crop result, plus a white balance profile
 * that may be null.
 */
package com.calrenex.capture.ui

import com.calrenex.capture.data.WhiteBalanceProfile
import com.calrenex.capture.guidance.TongueCropResult
import java.io.File

data class GalleryCaptureResult(
    val imageFile: File,
    val displayFile: File,
    val tongueCrop: TongueCropResult,
    val whiteBalance: WhiteBalanceProfile?
)
