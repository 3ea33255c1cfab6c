/*
 * Tells whether a tongue crop is usable or needs a retake.
 */
package com.calrenex.capture.guidance

enum class TongueCropStatus {
    READY,
    NEEDS_RETAKE,
}
