/*
 * Names three camera stages: capturing and reviewing a white-balance reference, and capturing the
 * tongue.
 */
package com.calrenex.capture.ui

internal enum class CameraCapturePhase {
    WHITE_BALANCE_CAPTURE,
    WHITE_BALANCE_REVIEW,
    TONGUE_CAPTURE,
}
