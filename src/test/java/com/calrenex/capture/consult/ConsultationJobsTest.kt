/*
 * Runs the consultation flow through MainActivity against a local TongueStubServer seeded with one
 * doctor, with the app's API base URL pointed at it. Each test gets a fresh server on a free port
 * in start() and stops it in stop(); the API client reaches the same server so that sessions can
 * be created outside the UI. ComposeMainThread wraps the empty Compose rule so the activity's
 * coroutines run on the main thread, and the helpers here are also used by DoctorWorkspaceJobTest.
 */
package com.calrenex.capture.consult

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.MainActivity
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.guidance.GuidanceFrame
import com.calrenex.capture.guidance.GuidancePhase
import com.calrenex.capture.guidance.LightAction
import com.calrenex.capture.guidance.MoveDirection
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tonguehealth.stub.TongueStubServer

/** The stand-in server with one doctor seeded, the app pointed at it. */
internal fun startConsultServer(context: Context): TongueStubServer =
    TongueStubServer(port = 0, doctors = "13800000000:docpass:王医生").start()
        .also { AppPreferences(context).apiBaseUrl = it.baseUrl }

/** A capture saved through LocalCaptureStore.saveMetadata, as the capture flow saves one. */
internal fun saveConsultCapture(context: Context): LocalCapture {
    // Images come from the store's own path allocation, so the capture lives where the app lists
    // captures.
    val image = LocalCaptureStore.newImageFile(context)
    // A 64 x 48 solid pink frame; only a decodable JPEG is required here.
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 90, 100)) }
    image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // A READY frame passed positionally in GuidanceFrame's parameter order.
    val frame = GuidanceFrame(GuidancePhase.READY, MoveDirection.CENTER, LightAction.KEEP, "保持不动", "", true, 1f, true, true, 128f, 0.02f, 0.9f)
    return LocalCaptureStore.saveMetadata(context, image, frame)
}

/**
 * A 15-second wait that matches whole text unless substring is set.
 */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(15_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Consultation from MainActivity: a signed-in user submits, a guest is refused. */
@RunWith(RobolectricTestRunner::class)
class ConsultationJobsTest {
    @get:Rule(order = 0)
    val mainThread = ComposeMainThread()

    /**
     * The empty rule composes nothing itself; the launched activity sets the content, and the rule
     * still runs on the shared dispatcher.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(mainThread.dispatcher)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: TongueStubServer
    private lateinit var api: TongueApiClient

    @Before
    fun start() {
        // The server must start first: the client needs its baseUrl, and startConsultServer also
        // writes that URL to the app preferences.
        server = startConsultServer(context)
        api = TongueApiClient(server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    /**
     * The empty-history text confirms the tab has loaded before the new-consultation button is
     * pressed.
     */
    private fun openConsultTab() {
        compose.onNodeWithText("问诊").performClick()
        compose.waitForText("还没有问诊记录", substring = true)
        compose.onNodeWithText("新建问诊").performClick()
    }

    @Test
    fun signedInUserSubmitsConsultationWithCapture() {
        // Registering through the API and saving the session means the app starts signed in.
        AccountStore(context).save(api.register("13900000001", "secret123"))
        // Saved before launch, so the new consultation form can list it.
        val capture = saveConsultCapture(context)
        ActivityScenario.launch(MainActivity::class.java)
        openConsultTab()
        compose.onNodeWithText("王医生").assertExists()
        compose.onNodeWithText("问诊留言").performTextInput("最近睡眠差，舌苔厚")
        // The row sits below the fold of the small test screen; its click action is run directly.
        compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("发送问诊").performClick()
        // The pending-reply text shows the consultation was accepted and is now listed.
        compose.waitForText("等待回复")
        compose.onNodeWithText("最近睡眠差，舌苔厚").assertExists()
        compose.onNodeWithText("王医生").assertExists()
        // A remote id recorded for the capture shows it was uploaded as part of the submission.
        assertNotNull(LocalCaptureStore.remoteCaptureId(capture))
    }

    @Test
    fun guestIsAskedToSignInBeforeSubmitting() {
        // No session is saved, so the app runs as a guest.
        ActivityScenario.launch(MainActivity::class.java)
        openConsultTab()
        compose.onNodeWithText("当前未登录", substring = true).assertExists()
        compose.onNodeWithText("问诊留言").performTextInput("想咨询祛湿")
        compose.onNodeWithText("发送问诊").performClick()
        // The exact refusal text must appear; submission stops there.
        compose.waitForText("请先在“设置 → 账号设置”登录手机号账号后再发起问诊")
    }
}
