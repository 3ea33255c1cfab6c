/*
 * Exercises the history screen and CaptureAnalysisService on saved captures, with HistoryScreen
 * set as content directly rather than reached through MainActivity. saveCapture writes a capture
 * the way the capture flow does: a full image, a sibling _crop image and metadata carrying
 * guidance and crop results, so the screen has something to list and analyse. Each test starts a
 * TongueStubServer and sets it as the API base URL, so analysis from the wizard and from the
 * service reaches it. No account is saved up front, and the last test finds a guest session
 * afterwards.
 */
package com.calrenex.capture.history

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.CaptureAnalysisService
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.guidance.GuidanceFrame
import com.calrenex.capture.guidance.GuidancePhase
import com.calrenex.capture.guidance.LightAction
import com.calrenex.capture.guidance.MoveDirection
import com.calrenex.capture.guidance.TongueColorFeatures
import com.calrenex.capture.guidance.TongueCropResult
import com.calrenex.capture.guidance.TongueCropStatus
import com.calrenex.capture.ui.HistoryScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tonguehealth.stub.TongueStubServer

/** Saves a capture with a tongue crop through LocalCaptureStore.saveMetadata, as the capture flow does. */
internal fun saveCapture(context: Context): LocalCapture {
    // newImageFile supplies the path inside the capture directory. The crop is written beside it
    // as "<image name>_crop.jpg" and reaches the metadata through the crop result.
    val image = LocalCaptureStore.newImageFile(context)
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 90, 100)) }
    image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val crop = File(image.parentFile, "${image.nameWithoutExtension}_crop.jpg")
    crop.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // These frame values feed the detail view; for example, brightness 128f is what later shows as
    // "亮度 128".
    val frame = GuidanceFrame(GuidancePhase.READY, MoveDirection.CENTER, LightAction.KEEP, "保持不动", "", true, 1f, true, true, 128f, 0.02f, 0.9f)
    val features = TongueColorFeatures(200f, 90f, 100f, 350f, 0.55f, 0.78f, 0.1f, 0.4f)
    // Rect(10, 10, 50, 50) spans 40×40 pixels of the 64×64 source, matching the 40, 40 crop size
    // passed after the source size.
    val result = TongueCropResult(TongueCropStatus.READY, "已裁剪舌部", crop, Rect(10, 10, 50, 50), 64, 64, 40, 40, true, 0.9f, features)
    return LocalCaptureStore.saveMetadata(context, image, frame, tongueCrop = result)
}

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    /**
     * Order 0 puts mainThread outside the compose rule, so its dispatcher is already in place when
     * the compose rule starts.
     */
    @get:Rule(order = 0)
    val mainThread = ComposeMainThread()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createComposeRule(mainThread.dispatcher)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: TongueStubServer

    @Before
    fun startServer() {
        server = TongueStubServer(port = 0).start()
        AppPreferences(context).apiBaseUrl = server.baseUrl
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun savedCaptureIsListedOpenedAndDeleted() {
        saveCapture(context)
        // Counting calls proves that the empty-state button calls onStartCapture exactly once.
        var startCapture = 0
        compose.setContent { HistoryScreen(onStartCapture = { startCapture++ }) }
        // Each list row is labelled with the profile name and the capture source.
        compose.onNodeWithText("本人 · 相机拍摄").performClick()
        compose.onNodeWithText("记录详情").assertExists()
        compose.onNodeWithText("亮度 128", substring = true).assertExists()
        compose.onNodeWithText("已裁剪舌部").assertExists()
        compose.onNodeWithText("查看完整照片").performClick()
        compose.onNodeWithText("查看舌部照片").assertExists()
        compose.onNodeWithContentDescription("关闭详情").performClick()
        compose.onNodeWithText("舌象记录").assertExists()

        compose.onNodeWithText("本人 · 相机拍摄").performClick()
        // Deleting from the detail view removes the capture from LocalCaptureStore, so the list
        // falls back to its empty state with the capture button.
        compose.onNodeWithContentDescription("删除").performClick()
        assertTrue(LocalCaptureStore.list(context).isEmpty())
        compose.onNodeWithText("还没有保存的舌象记录").assertExists()
        compose.onNodeWithText("开始采集").performClick()
        assertEquals(1, startCapture)
    }

    private fun questionnaire() = HealthDataStore(context).loadQuestionnaire(UserProfileStore(context).activeProfile().id)

    /**
     * Opens the wizard and runs firstStep on its first page, then advances two pages and starts
     * the analysis. The default firstStep does nothing.
     */
    private fun runWizard(buttonLabel: String, firstStep: () -> Unit = {}) {
        compose.onNodeWithText(buttonLabel).performClick()
        firstStep()
        compose.onNodeWithText("继续").performClick()
        compose.onNodeWithText("继续").performClick()
        compose.onNodeWithText("开始辅助分析").performClick()
    }

    @Test
    fun analysisIsStoredShownRerunAndServerErrorShown() {
        val capture = saveCapture(context)
        compose.setContent { HistoryScreen(onStartCapture = {}) }
        compose.onNodeWithText("本人 · 相机拍摄").performClick()
        // This episode's 胸闷 (also a body option) and a custom one are ticked in the second editor.
        runWizard("生成智能分析") {
            // "胸闷" appears twice, so index 1 picks the second occurrence. The second 添加 button
            // below adds the custom symptom typed just above it.
            compose.onAllNodesWithText("胸闷")[1].performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasText("自定义本次症状")).performScrollTo().performTextInput("夜咳")
            compose.onAllNodesWithText("添加")[1].performClick()
        }
        // Analysis finishes asynchronously against the server, so the test waits up to 10 seconds
        // for the result dialog.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("智能分析结果").fetchSemanticsNodes().isNotEmpty() }
        val stored = LocalCaptureStore.intelligentAnalysis(capture)
        assertNotNull(stored)
        assertNotNull(LocalCaptureStore.remoteCaptureId(capture))
        compose.onNodeWithText(stored!!.disclaimer).assertExists()
        // Labels are rendered as "key：value" with a full-width colon, and candidates as their name
        // followed by "（".
        compose.onNodeWithText(stored.labels.entries.first().let { "${it.key}：${it.value}" }).assertExists()
        compose.onNodeWithText("${stored.candidates.first().name}（", substring = true).assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("智能分析已生成").assertExists()
        compose.onNodeWithText("查看分析").performClick()
        compose.onNodeWithText("智能分析结果").assertExists()
        compose.onNodeWithText("关闭").performClick()

        // The stored remote id is used as is, so an id the server doesn't know fails with its message.
        LocalCaptureStore.saveRemoteCaptureId(capture, "cap_gone")
        // Unticked from the second editor in a later run, neither stays among the symptoms.
        assertEquals(setOf("胸闷", "夜咳"), questionnaire().supplementalSymptoms)
        runWizard("重新分析") {
            compose.onAllNodesWithText("胸闷")[1].performScrollTo().performClick()
            compose.onNodeWithText("夜咳").performScrollTo().performClick()
        }
        // The rerun uses the replaced remote id, so it ends in the failure state and shows the
        // server's message.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("智能分析失败").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("舌象照片不存在", substring = true).assertExists()
        assertTrue(questionnaire().symptoms.none { it == "胸闷" || it == "夜咳" })
    }

    @Test
    fun captureIsUploadedOnceAcrossAnalyses() = runBlocking {
        val capture = saveCapture(context)
        val service = CaptureAnalysisService(context)
        service.analyze(capture)
        val remoteId = LocalCaptureStore.remoteCaptureId(capture)
        service.analyze(capture)
        // No account was saved, so this session was set up during analysis, and it is a guest one.
        val session = AccountStore(context).session()!!
        assertTrue(session.isGuest)
        assertEquals(listOf(remoteId), TongueApiClient(server.baseUrl).listCaptures(session.accessToken).map { it.id })
        assertEquals(remoteId, LocalCaptureStore.remoteCaptureId(capture))
    }
}
