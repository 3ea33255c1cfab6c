@file:JvmName("GuidanceEngineKt")

package com.calrenex.capture.guidance

/**
 * This frame is shown before any analysed frame, so it is not ready and every reading is zero.
 */
fun initialGuidance(): GuidanceFrame = GuidanceFrame(
    phase = GuidancePhase.SEARCHING_FACE,
    direction = MoveDirection.CENTER,
    lightAction = LightAction.KEEP,
    message = "正在启动后置相机",
    voiceCue = "",
    centreOnScreen = false,
    stableProgress = 0f,
    ready = false,
    tongueVisible = false,
    brightness = 0f,
    overexposure = 0f,
    faceConfidence = 0f,
)

internal fun MoveDirection.message(): String = when (this) {
    MoveDirection.UP -> "请把手机向上移动一点"
    MoveDirection.DOWN -> "请把手机向下移动一点"
    MoveDirection.LEFT -> "请把手机向左移动一点"
    MoveDirection.RIGHT -> "请把手机向右移动一点"
    MoveDirection.CENTER -> "保持当前位置"
}

/**
 * CENTER uses the same "hold" cue as the HOLDING phase.
 */
internal fun MoveDirection.voiceCue(): String = when (this) {
    MoveDirection.UP -> "move_up"
    MoveDirection.DOWN -> "move_down"
    MoveDirection.LEFT -> "move_left"
    MoveDirection.RIGHT -> "move_right"
    MoveDirection.CENTER -> "hold"
}
