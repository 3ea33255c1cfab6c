/*
 * Drives MainActivity's 健康 tab under Robolectric against a TongueStubServer on a free port, and
 * checks both what the screen shows and what ends up in the local stores and on the server. The
 * rule chain starts the server, points AppPreferences at it, then registers and saves an account
 * before the activity launches. Each test therefore begins signed in, and keeps a token it can use
 * to query the server directly. Helpers scroll the one scrollable container to a node before
 * acting on it, because the form cards sit below the fold. The save helper picks its button label
 * from the current sync preference.
 */
package com.calrenex.capture.health

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.MainActivity
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.MedicalRecordStore
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.data.UserProfileStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tonguehealth.stub.TongueStubServer

/**
 * Health data and medical records on the 健康 tab of MainActivity, against the stand-in server
 * with a signed-in user.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp") // a phone-sized window: each form card fits on screen
class HealthScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val mainThread = ComposeMainThread()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(mainThread.dispatcher)
    private lateinit var server: TongueStubServer
    private lateinit var token: String

    /**
     * Order matters here: the server, base URL and saved session are set up in the outermost rule,
     * so they exist before mainThread and then the compose rule launch MainActivity. Because the
     * outer rule's after() runs last, the server is stopped only once the inner rules have
     * finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Port 0 lets the server bind any free port; baseUrl then carries the port it actually
            // chose.
            server = TongueStubServer(port = 0).start()
            AppPreferences(context).apiBaseUrl = server.baseUrl
            // Registering through the client gives a real session issued by this server, so the
            // saved account and token are ones it will accept.
            val session = TongueApiClient(server.baseUrl).register("13800000001", "pass1234")
            AccountStore(context).save(session)
            token = session.accessToken
        }
        override fun after() = server.stop()
    }).around(mainThread).around(compose)

    /**
     * These are getters rather than vals, so each read builds a fresh store and looks up the
     * active profile again, and assertions see whatever the screen has written since the last
     * read.
     */
    private val profileId get() = UserProfileStore(context).activeProfile().id
    private val observations get() = HealthDataStore(context).observations(profileId)

    /**
     * Matches on substrings and only asks whether any node exists, so a message counts as shown
     * even inside a longer status line; waitFor polls this for up to 15 seconds.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Clears the field first so successive calls don't append, for example "0.5" followed by "5.6"
     * does not become "0.55.6". A null value leaves the field empty.
     */
    private fun saveMeasurement(value: String?) {
        scrollTo("血糖 mmol/L（必填）")
        val field = compose.onNodeWithText("血糖 mmol/L（必填）")
        field.performTextClearance()
        value?.let { field.performTextInput(it) }
        // The label is read from preferences at call time, so this must run after a toggle has
        // been persisted, or the helper would look for the wrong button.
        val button = if (AppPreferences(context).healthSyncEnabled) "保存并同步检测" else "保存检测"
        scrollTo(button)
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun questionnaireIsSubmittedAndMeasurementSyncedThenDeleted() {
        compose.onNodeWithText("健康").performClick()
        scrollTo("姓名（必填）")
        compose.onNodeWithText("姓名（必填）").performTextInput("张三")
        scrollTo("门诊")
        compose.onNodeWithText("门诊").performClick()
        scrollTo("一键保存")
        compose.onNodeWithText("一键保存").performClick()
        waitFor("全部资料已保存并提交")
        val saved = HealthDataStore(context).loadQuestionnaire(profileId)
        assertEquals("张三" to "门诊", saved.name to saved.visitType)
        // Submitting the questionnaire leaves exactly one file under filesDir/consultations and
        // one consultation listed for this account on the server.
        assertEquals(1, File(context.filesDir, "consultations").listFiles()!!.size)
        assertEquals(1, TongueApiClient(server.baseUrl).listMyConsultations(token).size)

        // 0.5 is below the 1–40 range, so the range message appears and nothing is stored. 5.6
        // then saves and syncs, which gives the observation a remoteId.
        saveMeasurement("0.5")
        compose.onNodeWithText("血糖值应在 1-40 mmol/L 之间").assertExists()
        assertTrue(observations.isEmpty())
        saveMeasurement("5.6")
        waitFor("已同步到医院系统。")
        assertEquals(5.6, observations.single().primaryValue, 0.0)
        assertNotNull(observations.single().remoteId)

        scrollTo("最近结记")
        // Deleting the recent entry removes the observation from the local store as well as from
        // the list.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.waitForIdle()
        assertTrue(observations.isEmpty())
    }

    @Test
    fun syncSwitchPersistsAndUploadsWhatWasSavedWhileOff() {
        compose.onNodeWithText("健康").performClick()
        // The sync switch is found as the toggleable node whose sibling mentions not uploading
        // face photos, since the switch has no text of its own.
        val switch = compose.onNode(isToggleable() and hasAnySibling(hasText("不上传人脸照片", substring = true)))
        switch.performClick()
        assertFalse(AppPreferences(context).healthSyncEnabled)
        // An empty value fails with the missing-value message rather than the range message.
        saveMeasurement("")
        compose.onNodeWithText("请输入检测值").assertExists()
        saveMeasurement("6.1")
        waitFor("已保存到本机。")
        // With sync off the measurement is only stored locally, so it has no remoteId.
        assertNull(observations.single().remoteId)

        scrollTo("补传缺失记录")
        // Turning sync back on uploads the measurement saved while it was off. After that, the
        // backfill button finds 0 records left to send.
        switch.performClick()
        assertTrue(AppPreferences(context).healthSyncEnabled)
        waitFor("历史检测数据已同步完成。")
        assertNotNull(observations.single().remoteId)
        compose.onNodeWithText("补传缺失记录").performClick()
        waitFor("已补传 0 条检测数据")
    }

    @Test
    fun medicalRecordIsPickedUploadedListedAndDeleted() {
        val file = File(context.cacheDir, "report.jpg")
        // A real 40×30 JPEG is written so that the uploaded record's summary can report those
        // dimensions.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)
        compose.onNodeWithText("健康").performClick()
        compose.onNodeWithText("管理病例资料").performClick()
        compose.onNodeWithText("选择文件").performClick()
        // Robolectric records the picker intent instead of opening a picker. receiveResult then
        // hands back the file's Uri as if the user had chosen it.
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("已上传并识别 1 份病例资料。")
        val record = MedicalRecordStore.list(context, profileId).single()
        assertTrue(record.summary, record.summary.contains("图片 40×30"))
        compose.onNodeWithText(record.originalName).assertExists()

        // The first 删除 is the icon on the record; the second, matched by text, is the confirmation
        // button.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor("已删除病例资料。")
        assertTrue(MedicalRecordStore.list(context, profileId).isEmpty())
        compose.onNodeWithText(record.originalName).assertDoesNotExist()
    }
}
