/*
 * Immutable snapshot of one guidance step: phase, suggested move, light action, message, voice
 * cue, readiness flags and the raw lighting and tongue-confidence readings.
 */
package com.calrenex.capture.guidance

data class GuidanceFrame(
    val phase: GuidancePhase,
    val direction: MoveDirection,
    val lightAction: LightAction,
    val message: String,
    val voiceCue: String,
    val centreOnScreen: Boolean,
    val stableProgress: Float,
    val ready: Boolean,
    val tongueVisible: Boolean,
    val brightness: Float,
    val overexposure: Float,
    val tongueConfidence: Float,
)
