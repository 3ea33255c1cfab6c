/*
 * Drives the capture tab through Compose against JPEG scenes drawn by writePhoto, covering a
 * gallery pick, an automatic camera capture and a white-card calibration followed by a capture.
 * Rule order matters: ComposeMainThread wraps the Compose rule and owns the dispatcher that rule
 * runs on, so queued app coroutines run on the main thread whenever a wait polls for idle. Each
 * test steers the UI by clicking labels, waits for on-screen text, then checks what
 * LocalCaptureStore saved and the metadata written beside it.
 */
package com.calrenex.capture.capture

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.WhiteBalanceMode
import com.calrenex.capture.data.readMetadata
import com.calrenex.capture.ui.CaptureTab
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Chooses one of writePhoto's drawings; FACE_ONLY and TONGUE share the face branch, and only
 * TONGUE adds the tongue oval.
 */
internal enum class Scene { TONGUE, FACE_ONLY, DARK, WHITE_CARD }

/** A 480 x 640 JPEG: a pale face with a red-pink tongue below the centre, the face alone, a dark frame or a warm white card. */
internal fun writePhoto(file: File, scene: Scene): File {
    // Portrait 480 x 640 frame; every rectangle and oval below is placed in these pixel
    // coordinates.
    val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    when (scene) {
        // A near-black fill and nothing else, so no face can be found; the rules tests expect
        // faceDetected false and a null white sample here.
        Scene.DARK -> canvas.drawColor(Color.rgb(14, 12, 12))
        Scene.WHITE_CARD -> {
            // Grey surround, then an off-white card whose red 235 exceeds its blue 210, which is
            // why the calibration test expects blueGain above 1 and redGain below 1.
            canvas.drawColor(Color.rgb(80, 84, 90))
            paint.color = Color.rgb(235, 228, 210)
            canvas.drawRect(60f, 80f, 420f, 560f, paint)
        }
        else -> {
            // Blue-grey background with a pale face oval spanning x 60 to 420 and y 40 to 620.
            canvas.drawColor(Color.rgb(70, 80, 96))
            paint.color = Color.rgb(210, 206, 198)
            canvas.drawOval(60f, 40f, 420f, 620f, paint)
            paint.color = Color.rgb(210, 130, 140)
            // The tongue oval is centred at ((200 + 280) / 2, (352 + 404) / 2) = (240, 378), below
            // the frame centre at (240, 320); the crop test checks that this point lies inside the
            // crop bounds.
            if (scene == Scene.TONGUE) canvas.drawOval(200f, 352f, 280f, 404f, paint)
        }
    }
    // Quality 95 keeps the colours close to the drawn values; `use` closes the stream once
    // compress returns.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

/**
 * NATIVE graphics mode lets Canvas drawing, JPEG compression and decoding work on real pixels
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest {
    /**
     * Order 0 makes this the outer rule, so its after() runs once the Compose rule's teardown has
     * finished.
     */
    @get:Rule(order = 0)
    val mainThread = ComposeMainThread()

    /**
     * Must be built on mainThread.dispatcher; on any other dispatcher the idling resource would
     * drain a scheduler that holds none of the app's tasks.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createComposeRule(mainThread.dispatcher)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Settings written here before setContent are in place when the tab first composes.
     */
    private val preferences = AppPreferences(context)

    /**
     * Runs before every test, so paths that open the camera find the permission already granted.
     */
    @Before
    fun grantCamera() = shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Always writes the same file, so a later call replaces the scene that later frames show, as
     * the white-card test does in its second half.
     */
    private fun cameraSees(scene: Scene) = writePhoto(File(context.filesDir, "camera-standin.jpg"), scene)

    /**
     * A substring match with a 30-second limit, so a match inside a longer message, such as an
     * error's text, is enough.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // A folder where the reviewed photo's metadata goes makes the first 提交 fail; the review shows why.
    private fun submitFailsThenSaves() {
        // The image file's parent directory is where the reviewed photo and its metadata live.
        val folder = LocalCaptureStore.newImageFile(context).parentFile!!
        // single() throws unless exactly one tongue_<digits>.jpg is present, so each test may
        // reach this point only once.
        val photo = folder.listFiles()!!.single { it.name.matches(Regex("tongue_\\d+\\.jpg")) }
        // A directory placed at the metadata's path makes writing that file fail.
        val blocker = File(folder, "${photo.nameWithoutExtension}.json").apply { mkdir() }
        compose.onNodeWithText("提交").performClick()
        waitForText("Is a directory")
        // Deleting succeeds because the directory is still empty, which clears the way for the
        // second submit.
        blocker.delete()
        compose.onNodeWithText("提交").performClick()
        waitForText("舌象已保存")
    }

    @Test
    fun galleryPhotoWithTongueIsSavedAndAnUnreadableOneOffersRetry() {
        // Picks are taken in order: the tongue photo first, then a text file that does not decode
        // as an image. A third launch would throw on removeFirst.
        val picks = ArrayDeque(
            listOf(
                writePhoto(File(context.cacheDir, "pick.jpg"), Scene.TONGUE),
                File(context.cacheDir, "broken.jpg").apply { writeText("not a photo") },
            ),
        )
        // The system picker answers with the next file.
        val owner = object : ActivityResultRegistryOwner {
            // onLaunch answers at once through dispatchResult, so no picker activity is ever
            // started.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(picks.removeFirst()))
                }
            }
        }
        // Launchers created inside CaptureTab register with the fake registry provided here.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { CaptureTab() } }
        compose.onNodeWithText("从相册选择").performClick()
        waitForText("相册照片确认")
        submitFailsThenSaves()
        // Exactly one capture is saved, even though the first submit failed.
        val saved = LocalCaptureStore.list(context).single()
        assertEquals("gallery", saved.readMetadata().source)
        assertTrue(saved.readMetadata().tongueCropReady && saved.tongueImageFile!!.isFile)

        // The second pick gets the undecodable file, which leads to the retry prompt rather than a
        // review.
        compose.onNodeWithText("从相册选择").performClick()
        waitForText("重新识别")
        compose.onNodeWithText("照片无法读取").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("打开相机").assertExists()
        // Cancelling brings back the start screen and adds no capture to the store.
        assertEquals(1, LocalCaptureStore.list(context).size)
    }

    @Test
    fun cameraFramesReachReadyAndTheCaptureIsSaved() {
        // The scene must exist before the camera opens.
        cameraSees(Scene.TONGUE)
        compose.setContent { CaptureTab() }
        compose.onNodeWithText("打开相机").performClick()
        // Auto capture is on by default: READY takes the photo, then the review shows it.
        waitForText("舌象照片确认")
        submitFailsThenSaves()
        val metadata = LocalCaptureStore.list(context).single().readMetadata()
        assertEquals("camera", metadata.source)
        assertEquals("READY", metadata.phase)
        assertTrue(metadata.tongueCropReady && metadata.centered)
    }

    @Test
    fun whiteCardProfileIsSavedAndAppliedToTheNextCapture() {
        // Calibration is requested each time and auto capture is off, so the test presses the
        // shutter itself at both steps.
        preferences.whiteBalanceMode = WhiteBalanceMode.EACH_TIME
        preferences.autoCaptureEnabled = false
        cameraSees(Scene.WHITE_CARD)
        compose.setContent { CaptureTab() }
        compose.onNodeWithText("打开相机").performClick()
        // Waits until the card is judged bright enough before shooting.
        waitForText("参考卡亮度合适")
        compose.onNodeWithContentDescription("拍照").performClick()
        waitForText("白平衡参考照片")
        compose.onNodeWithText("提交").performClick()
        // Read right after the submit click, whose idle wait has run the queued save; `!!` fails
        // if no profile was stored.
        val profile = preferences.whiteBalanceProfile()!!
        // The warm card asks for more blue than red.
        assertTrue(profile.blueGain > 1f && profile.redGain < 1f)

        // Swaps the scene while the camera stays open, so the next frames show the tongue.
        cameraSees(Scene.TONGUE)
        waitForText("位置稳定")
        compose.onNodeWithContentDescription("拍照").performClick()
        waitForText("舌象照片确认")
        // No blocking directory this time, so a single submit saves the capture.
        compose.onNodeWithText("提交").performClick()
        waitForText("舌象已保存")
        val json = JSONObject(LocalCaptureStore.list(context).single().metadataFile.readText())
        // The 1e-4 tolerance covers converting the Float gain to the double stored in JSON.
        assertEquals(profile.blueGain.toDouble(), json.getJSONObject("white_balance").getDouble("blue_gain"), 1e-4)
        assertTrue(json.getJSONObject("tongue_crop").getJSONObject("analysis").getJSONObject("preprocessing").getBoolean("white_balance_applied"))
    }
}
