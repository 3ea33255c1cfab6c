/*
 * Turns one guidance input per frame into a guidance frame. No face resets all state, and a
 * missing or low-confidence tongue clears the position state. Otherwise the tongue position is
 * smoothed and compared with a target box. Lighting checks run only once the tongue is centred,
 * and the first matching check wins. A counter of centred, well-lit frames reaching
 * requiredStableFrames gives READY. Smoothing and the counter carry over between update calls, so
 * frames must be fed in order; reset clears both.
 */
package com.calrenex.capture.guidance

import kotlin.math.abs

/**
 * State machine that turns analysed frames into positioning and lighting guidance.
 * The target position has a dead zone on each axis.
 */
class GuidanceEngine(
    private val targetX: Float = 0.5f,
    private val targetY: Float = 0.54f,
    private val deadZoneX: Float = 0.075f,
    private val deadZoneY: Float = 0.065f,
    private val requiredStableFrames: Int = 10,
) {
    /**
     * Null until a visible tongue is seen; the first such frame then uses the raw position
     * unchanged.
     */
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    /**
     * Consecutive centred, well-lit frames, capped at requiredStableFrames.
     */
    private var stableFrames = 0

    /** Clears the smoothing and stability state. */
    fun reset() {
        smoothedX = null
        smoothedY = null
        stableFrames = 0
    }

    /** Consumes one analysed frame sample and emits user-facing guidance. */
    fun update(input: GuidanceInput): GuidanceFrame {
        // Losing the face clears smoothing and stability, so guidance restarts from scratch.
        if (!input.faceDetected) {
            reset()
            return frame(
                phase = GuidancePhase.SEARCHING_FACE,
                direction = MoveDirection.CENTER,
                lightAction = LightAction.KEEP,
                message = "请让被拍摄者正对手机",
                voiceCue = "search_face",
                stableProgress = 0f,
                input = input,
            )
        }

        val rawTongue = input.tongue
        // Below 0.08 confidence the tongue counts as absent; light advice is still given but
        // progress drops to zero.
        if (rawTongue == null || !rawTongue.visible || rawTongue.confidence < 0.08f) {
            smoothedX = null
            smoothedY = null
            stableFrames = 0
            return frame(
                phase = GuidancePhase.SHOW_TONGUE,
                direction = MoveDirection.CENTER,
                lightAction = lightAction(input),
                message = "请闭上眼睛、张嘴并伸出舌头",
                voiceCue = "show_tongue",
                stableProgress = 0f,
                input = input,
                tongueVisible = false,
            )
        }

        // Exponential smoothing of the tongue position.
        val alpha = 0.35f
        // Each frame moves 35% of the way toward the raw position; e.g. smoothed 0.30 and raw 0.50
        // give 0.30 + 0.35 × 0.20 = 0.37.
        val x = (smoothedX ?: rawTongue.normalizedX) + alpha * (rawTongue.normalizedX - (smoothedX ?: rawTongue.normalizedX))
        val y = (smoothedY ?: rawTongue.normalizedY) + alpha * (rawTongue.normalizedY - (smoothedY ?: rawTongue.normalizedY))
        smoothedX = x
        smoothedY = y

        val dx = targetX - x
        val dy = targetY - y
        // With defaults, centred means within 0.075 horizontally and 0.065 vertically of (0.5,
        // 0.54); e.g. x 0.58 is 0.08 off and not centred.
        val centred = abs(dx) <= deadZoneX && abs(dy) <= deadZoneY
        val lightAction = lightAction(input)
        // Light passes when no turn-on is requested, overexposure is under 0.30, and a dim scene
        // has a flash available; colour tint plays no part here.
        val lightOk = lightAction != LightAction.TURN_ON &&
            input.lighting.overexposure < 0.30f &&
            !(ambientLightTooLow(input) && !input.flashAvailable)
        val stabilized = centred && lightOk

        // Any unstable frame restarts the count; e.g. with 10 required frames, 4 stable frames
        // give progress 0.4.
        stableFrames = if (stabilized) (stableFrames + 1).coerceAtMost(requiredStableFrames) else 0
        val progress = stableFrames.toFloat() / requiredStableFrames.toFloat()

        if (!centred) {
            // The larger offset picks the axis, and ties go to the vertical axis; e.g. x 0.65 and
            // y 0.54 give RIGHT.
            val direction = when {
                abs(dx) > abs(dy) && x > targetX -> MoveDirection.RIGHT
                abs(dx) > abs(dy) -> MoveDirection.LEFT
                y > targetY -> MoveDirection.DOWN
                else -> MoveDirection.UP
            }
            // An uncentred frame has just reset the counter, so progress here is zero.
            return frame(
                phase = GuidancePhase.ALIGNING,
                direction = direction,
                lightAction = lightAction,
                message = direction.message(),
                voiceCue = direction.voiceCue(),
                stableProgress = progress,
                input = input,
                centreOnScreen = false,
            )
        }

        // The lighting checks below run only for a centred tongue, in this order.
        if (lightAction == LightAction.TURN_ON) {
            return frame(
                phase = GuidancePhase.LIGHTING,
                direction = MoveDirection.CENTER,
                lightAction = lightAction,
                message = "光线不足，正在打开补光",
                voiceCue = "light_on",
                stableProgress = 0f,
                input = input,
                centreOnScreen = true,
            )
        }
        if (ambientLightTooLow(input) && !input.flashAvailable) {
            return frame(
                phase = GuidancePhase.LIGHTING,
                direction = MoveDirection.CENTER,
                lightAction = LightAction.KEEP,
                message = "光线不足，请移到明亮处",
                voiceCue = "light_low_no_flash",
                stableProgress = 0f,
                input = input,
                centreOnScreen = true,
            )
        }
        // Overexposure above 0.30 asks for the light to be turned off whatever the torch state.
        if (input.lighting.overexposure > 0.30f) {
            return frame(
                phase = GuidancePhase.LIGHTING,
                direction = MoveDirection.CENTER,
                lightAction = LightAction.TURN_OFF,
                message = "画面过亮，请避开强光或关闭补光",
                voiceCue = "light_high",
                stableProgress = 0f,
                input = input,
                centreOnScreen = true,
            )
        }
        // Tint is reported only after the turn-on, dim-scene and overexposure checks have passed.
        if (input.lighting.colorTint > 34f) {
            return frame(
                phase = GuidancePhase.LIGHTING,
                direction = MoveDirection.CENTER,
                lightAction = lightAction,
                message = "光线偏色，请使用自然白光",
                voiceCue = "white_balance",
                stableProgress = 0f,
                input = input,
                centreOnScreen = true,
            )
        }
        // With defaults, READY needs ten consecutive centred, well-lit frames.
        if (stableFrames >= requiredStableFrames) {
            return frame(
                phase = GuidancePhase.READY,
                direction = MoveDirection.CENTER,
                lightAction = lightAction,
                message = "位置稳定，准备拍摄",
                voiceCue = "ready",
                stableProgress = 1f,
                input = input,
                centreOnScreen = true,
            )
        }
        return frame(
            phase = GuidancePhase.HOLDING,
            direction = MoveDirection.CENTER,
            lightAction = lightAction,
            message = "保持稳定，不要移动手机",
            voiceCue = "hold",
            stableProgress = progress,
            input = input,
            centreOnScreen = true,
        )
    }

    /**
     * Turning on is suggested only for a dim scene with a flash and the torch off; a torch that is
     * on and too bright is asked to turn off.
     */
    private fun lightAction(input: GuidanceInput): LightAction {
        val needMoreLight = ambientLightTooLow(input)
        // E.g. brightness 200 with the torch on gives TURN_OFF; brightness 50, overexposure 0.02,
        // flash available and torch off gives TURN_ON.
        val torchTooStrong = input.torchEnabled &&
            (input.lighting.brightness > 190f || input.lighting.overexposure > 0.45f)
        return when {
            needMoreLight && input.flashAvailable && !input.torchEnabled -> LightAction.TURN_ON
            torchTooStrong -> LightAction.TURN_OFF
            else -> LightAction.KEEP
        }
    }

    /**
     * Low overexposure is also required, so a dark frame with clipped bright spots does not count
     * as dim.
     */
    private fun ambientLightTooLow(input: GuidanceInput): Boolean =
        input.lighting.brightness < 68f && input.lighting.overexposure < 0.08f

    /**
     * centreOnScreen defaults to true only for CENTER, and progress is clamped to 0..1.
     * tongueConfidence is 0 when there is no tongue.
     */
    private fun frame(
        phase: GuidancePhase,
        direction: MoveDirection,
        lightAction: LightAction,
        message: String,
        voiceCue: String,
        stableProgress: Float,
        input: GuidanceInput,
        centreOnScreen: Boolean = direction == MoveDirection.CENTER,
        tongueVisible: Boolean = input.tongue?.visible == true,
    ): GuidanceFrame = GuidanceFrame(
        phase = phase,
        direction = direction,
        lightAction = lightAction,
        message = message,
        voiceCue = voiceCue,
        centreOnScreen = centreOnScreen,
        stableProgress = stableProgress.coerceIn(0f, 1f),
        ready = phase == GuidancePhase.READY,
        tongueVisible = tongueVisible,
        brightness = input.lighting.brightness,
        overexposure = input.lighting.overexposure,
        tongueConfidence = input.tongue?.confidence ?: 0f,
    )
}

/**
 * Frame shown before any analysed frame arrives; it is not marked centred and has an empty voice
 * cue.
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
    tongueConfidence = 0f,
)

/**
 * Maps each direction to its on-screen instruction, with CENTER asking the user to hold position.
 */
internal fun MoveDirection.message(): String = when (this) {
    MoveDirection.UP -> "请把手机向上移动一点"
    MoveDirection.DOWN -> "请把手机向下移动一点"
    MoveDirection.LEFT -> "请把手机向左移动一点"
    MoveDirection.RIGHT -> "请把手机向右移动一点"
    MoveDirection.CENTER -> "保持当前位置"
}

/**
 * Voice cue keys; CENTER shares the "hold" key with the HOLDING phase.
 */
internal fun MoveDirection.voiceCue(): String = when (this) {
    MoveDirection.UP -> "move_up"
    MoveDirection.DOWN -> "move_down"
    MoveDirection.LEFT -> "move_left"
    MoveDirection.RIGHT -> "move_right"
    MoveDirection.CENTER -> "hold"
}
