package com.calrenex.capture.voice

import android.content.Context
import android.media.MediaPlayer
import com.calrenex.capture.R
import com.calrenex.capture.data.AppPreferences

/**
 * Plays the recorded clip for a guidance cue. Silent while voice guidance is off, and a cue equal to
 * the one spoken last is skipped, so a steady guidance phase is announced once.
 */
class VoiceCoach(context: Context) {
    private val context = context.applicationContext
    private val preferences = AppPreferences(this.context)
    private var player: MediaPlayer? = null
    private var lastCue: String? = null

    fun speak(cue: String) {
        if (!preferences.voiceGuidanceEnabled || cue == lastCue) return
        val clip = clipFor(cue) ?: return
        lastCue = cue
        // A new cue cuts the previous clip short.
        player?.release()
        player = MediaPlayer.create(context, clip)?.apply { start() }
    }

    fun close() {
        // A clip still playing (such as "saved" as the screen closes) is released when it ends.
        player?.let { if (it.isPlaying) it.setOnCompletionListener(MediaPlayer::release) else it.release() }
        player = null
    }

    private fun clipFor(cue: String): Int? = when (cue) {
        "search_face" -> R.raw.voice_search_face
        "show_tongue" -> R.raw.voice_show_tongue
        "move_up" -> R.raw.voice_move_up
        "move_down" -> R.raw.voice_move_down
        "move_left" -> R.raw.voice_move_left
        "move_right" -> R.raw.voice_move_right
        "hold" -> R.raw.voice_hold
        "ready" -> R.raw.voice_ready
        "light_on" -> R.raw.voice_light_on
        "light_low_no_flash" -> R.raw.voice_light_low_no_flash
        "light_high" -> R.raw.voice_light_high
        "white_balance" -> R.raw.voice_white_balance_tint
        "white_balance_off" -> R.raw.voice_white_balance_off
        "white_reference_prompt" -> R.raw.voice_white_reference_prompt
        "white_reference_done" -> R.raw.voice_white_reference_done
        "white_reference_bad" -> R.raw.voice_white_reference_bad
        "tongue_intro" -> R.raw.voice_tongue_intro
        "rear_camera" -> R.raw.voice_rear_camera
        "front_camera" -> R.raw.voice_front_camera
        "countdown_three" -> R.raw.voice_countdown_three
        "countdown_two" -> R.raw.voice_countdown_two
        "countdown_one" -> R.raw.voice_countdown_one
        "capture" -> R.raw.voice_capture
        "capture_done" -> R.raw.voice_capture_done
        "capture_done_bad" -> R.raw.voice_capture_done_bad
        "saved" -> R.raw.voice_saved
        "test" -> R.raw.voice_test
        else -> null
    }
}
