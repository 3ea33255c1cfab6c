/*
 * Six guidance phases, whose ordinal values follow the order declared here.
 */
package com.calrenex.capture.guidance

enum class GuidancePhase {
    SEARCHING_FACE,
    SHOW_TONGUE,
    ALIGNING,
    LIGHTING,
    HOLDING,
    READY,
}
