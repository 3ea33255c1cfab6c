/*
 * Checks the capture rules without any UI: GuidanceEngine's phase, light and voice decisions frame
 * by frame, TongueCropProcessor's verdict on drawn scenes, and WhiteReferenceSampler's usability
 * test. The engine keeps state across update calls, so the order of the calls below is part of
 * each check and reset() starts each group fresh. Photos come from writePhoto, so pixel positions
 * and colours follow from that drawing.
 */
package com.calrenex.capture.capture

import android.content.Context
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.data.WhiteReferenceSampler
import com.calrenex.capture.guidance.GuidanceEngine
import com.calrenex.capture.guidance.GuidanceInput
import com.calrenex.capture.guidance.GuidancePhase
import com.calrenex.capture.guidance.LightAction
import com.calrenex.capture.guidance.LightingSample
import com.calrenex.capture.guidance.MoveDirection
import com.calrenex.capture.guidance.TongueCropProcessor
import com.calrenex.capture.guidance.TongueCropStatus
import com.calrenex.capture.guidance.TongueEstimate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics are needed because the processors decode the JPEGs and read their pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Defaults describe a steady frame: a face, a tongue near the centre with 0.6 as the
     * estimate's last value, brightness 150, 2% overexposure, tint 5, torch off and a flash
     * available.
     */
    private fun input(
        face: Boolean = true,
        tongue: TongueEstimate? = TongueEstimate(0.5f, 0.54f, true, 0.6f),
        brightness: Float = 150f,
        overexposure: Float = 0.02f,
        tint: Float = 5f,
        torch: Boolean = false,
        flash: Boolean = true,
    ) = GuidanceInput(face, tongue, LightingSample(brightness, overexposure, tint), torch, flash)

    @Test
    fun guidancePhasesAndLightActions() {
        val engine = GuidanceEngine()
        assertEquals(GuidancePhase.SEARCHING_FACE, engine.update(input(face = false)).phase)
        assertEquals(GuidancePhase.SHOW_TONGUE, engine.update(input(tongue = null)).phase)
        // With 0.05 in place of 0.6 as the estimate's last value, a tongue in the same spot still
        // counts as not shown.
        assertEquals(GuidancePhase.SHOW_TONGUE, engine.update(input(tongue = TongueEstimate(0.5f, 0.54f, true, 0.05f))).phase)
        // x at 0.8 against a centred 0.5 produces ALIGNING with a RIGHT move.
        engine.update(input(tongue = TongueEstimate(0.8f, 0.54f, true, 0.6f))).let {
            assertEquals(GuidancePhase.ALIGNING, it.phase)
            assertEquals(MoveDirection.RIGHT, it.direction)
        }
        engine.reset()
        // Brightness 40 is too dark; with a flash available the engine asks to turn the light on.
        engine.update(input(brightness = 40f)).let {
            assertEquals(GuidancePhase.LIGHTING, it.phase)
            assertEquals(LightAction.TURN_ON, it.lightAction)
        }
        // Without a flash the light is left alone and only a voice cue reports the low light.
        engine.update(input(brightness = 40f, flash = false)).let {
            assertEquals(LightAction.KEEP, it.lightAction)
            assertEquals("light_low_no_flash", it.voiceCue)
        }
        // Bright frames with the torch already on ask to turn it off.
        assertEquals(LightAction.TURN_OFF, engine.update(input(brightness = 200f, torch = true)).lightAction)
        // 35% overexposure counts as a lighting problem even at normal brightness, and the light
        // is turned off.
        engine.update(input(overexposure = 0.35f)).let {
            assertEquals(GuidancePhase.LIGHTING, it.phase)
            assertEquals(LightAction.TURN_OFF, it.lightAction)
        }
        // A tint of 40 leads to the white-balance cue.
        assertEquals("white_balance", engine.update(input(tint = 40f)).voiceCue)

        engine.reset()
        // Ten identical good frames: the ninth reports HOLDING with progress 0.9, about 0.1 per
        // steady frame, and the tenth reaches READY.
        val frames = List(10) { engine.update(input()) }
        assertEquals(GuidancePhase.HOLDING, frames[8].phase)
        assertEquals(0.9f, frames[8].stableProgress, 1e-4f)
        assertEquals(GuidancePhase.READY, frames[9].phase)
        assertTrue(frames[9].ready)
    }

    @Test
    fun cropIsReadyOnlyWithAFaceAndATongue() {
        val ready = TongueCropProcessor.process(writePhoto(File(context.cacheDir, "tongue.jpg"), Scene.TONGUE))
        assertEquals(TongueCropStatus.READY, ready.status)
        assertTrue(ready.isModelReady && ready.cropBounds!!.contains(240, 378))
        // The crop is square: its stored width equals the decoded crop's height.
        assertEquals(ready.cropWidth, BitmapFactory.decodeFile(ready.cropFile!!.path).height)
        ready.colorFeatures!!.let {
            // The drawn tongue is rgb(210, 130, 140): red exceeds green by 80, and its hue is 60 ×
            // (130 − 140) / 80 = −7.5, or 352.5°, inside the accepted band that wraps past 0°.
            assertTrue(it.meanRed > it.meanGreen + 40f && it.candidateRatio > 0.035f)
            assertTrue(it.meanHueDegrees > 330f || it.meanHueDegrees < 20f)
        }

        val noTongue = TongueCropProcessor.process(writePhoto(File(context.cacheDir, "face.jpg"), Scene.FACE_ONLY))
        assertEquals(TongueCropStatus.NEEDS_RETAKE, noTongue.status)
        // A face without a tongue is found but yields no crop, and the message names the tongue.
        assertTrue(noTongue.faceDetected && noTongue.cropFile == null && "舌头" in noTongue.message)

        val dark = TongueCropProcessor.process(writePhoto(File(context.cacheDir, "dark.jpg"), Scene.DARK))
        assertEquals(TongueCropStatus.NEEDS_RETAKE, dark.status)
        assertFalse(dark.faceDetected)
    }

    @Test
    fun whiteReferenceIsUsableOnlyWhenLitAndNotClipped() {
        // Each copy below changes one field of a usable sample to show that each limit alone
        // rejects it; the dark frame yields no sample at all.
        val card = WhiteReferenceSampler.sample(writePhoto(File(context.cacheDir, "card.jpg"), Scene.WHITE_CARD))!!
        assertTrue(card.usable)
        assertFalse(card.copy(brightness = 30f).usable)
        assertFalse(card.copy(overexposure = 0.3f).usable)
        assertFalse(card.copy(blue = 10f).usable)
        assertNull(WhiteReferenceSampler.sample(writePhoto(File(context.cacheDir, "dark.jpg"), Scene.DARK)))
    }
}
