/*
 * Follows one consultation from both sides through MainActivity. A patient and a submitted
 * consultation are set up through the API and ConsultationService, then a doctor session is saved,
 * so the app opens on the doctor's inbox. Because the inbox keeps polling, automatic clock advance
 * is turned off and advanceUntil steps the Compose clock by hand while checking the screen. After
 * the doctor replies and logs out, the patient's session is saved again and the reply must show in
 * the patient's consultation list.
 */
package com.calrenex.capture.consult

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.MainActivity
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.ConsultationService
import com.calrenex.capture.data.ProfileSex
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.data.UserProfileStore
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tonguehealth.stub.TongueStubServer

/**
 * The doctor workspace from MainActivity: a doctor session opens the workspace, answers a
 * patient's consultation, logs out; the patient then sees the reply. ComposeMainThread runs the
 * app's coroutines on the main thread; the clock is advanced by hand because the inbox polls
 * forever.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DoctorWorkspaceJobTest {
    @get:Rule(order = 0)
    val mainThread = ComposeMainThread()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(mainThread.dispatcher)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: TongueStubServer
    private lateinit var api: TongueApiClient

    @Before
    fun start() {
        server = startConsultServer(context)
        api = TongueApiClient(server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun doctorOpensConsultationRepliesAndPatientSeesReply() {
        val patient = api.register("13900000002", "secret123")
        AccountStore(context).save(patient)
        // The server was seeded with one doctor, so the first listed doctor is that one.
        val doctorId = api.listDoctors(patient.accessToken).first().id
        // Sex and age set on the active profile produce the "女 · 35 岁" part of the inbox row
        // checked below.
        UserProfileStore(context).let { it.save(it.activeProfile().copy(sex = ProfileSex.FEMALE, ageYears = 35)) }
        // Submitted as the patient, because the patient's session is the stored one at this point.
        runBlocking { ConsultationService(context).submit(doctorId, "舌边有齿痕怎么办", listOf(saveConsultCapture(context))) }
        // Saving the doctor's login replaces the stored patient session, so the app launches as
        // the doctor.
        AccountStore(context).save(api.login("13800000000", "docpass", role = "doctor"))

        ActivityScenario.launch(MainActivity::class.java)
        // With auto-advance off, time moves only inside advanceUntil, so the endless polling never
        // blocks the waits.
        compose.mainClock.autoAdvance = false
        compose.advanceUntilText("待回复 1 条", substring = true)
        compose.onNodeWithText("女 · 35 岁 · 13900000002").assertExists()
        compose.onNodeWithText("舌边有齿痕怎么办").performClick()
        compose.advanceUntilText("想问医生：")
        // The capture image appears only after it has loaded, so the loop waits for its content
        // description.
        compose.advanceUntil { compose.onAllNodesWithContentDescription("患者舌象").fetchSemanticsNodes().isNotEmpty() }
        // The action is run through semantics rather than a click.
        compose.onNodeWithText("借助 AI 辅助分析").performSemanticsAction(SemanticsActions.OnClick)
        compose.advanceUntilText("智能分析结果")
        // The capture sent no colour features: the service's warning says so.
        compose.onNodeWithText("分析提示").assertExists()
        compose.onNodeWithText("未收到舌体颜色特征", substring = true).assertExists()
        // Closing the dialog leaves the AI draft, marked as needing the doctor's check, in the
        // reply field.
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("【AI 辅助分析草稿，需医生核对】", substring = true).assertExists()
        // The draft is cleared so that the reply sent is exactly the typed text.
        compose.onNodeWithText("医生回复").performTextClearance()
        compose.onNodeWithText("医生回复").performTextInput("建议健脾祛湿，清淡饮食")
        compose.onNodeWithText("发送").performClick()
        // The pending count dropping to 0 shows the reply was accepted.
        compose.advanceUntilText("待回复 0 条", substring = true)
        compose.onNodeWithText("已回复").assertExists()

        compose.onNodeWithText("退出登录").performClick()
        compose.advanceUntilText("看舌")
        // Logging out removes the stored session.
        assertNull(AccountStore(context).session())
        // The patient's session is saved directly into the running app, with no relaunch, and the
        // next tab switch loads that account's consultations.
        AccountStore(context).save(patient)
        compose.onNodeWithText("问诊").performClick()
        compose.advanceUntilText("医生回复：建议健脾祛湿，清淡饮食")
        compose.onNodeWithText("医生已回复").assertExists()
    }
}

/**
 * Loops until the condition holds: each pass moves the Compose clock 32 ms and sleeps 5 ms of real
 * time, giving background work a chance to run. The deadline is wall-clock time, so 15 s allows at
 * most about 3000 passes, or roughly 96 s of Compose time.
 */
private fun ComposeTestRule.advanceUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        // check throws IllegalStateException once the deadline has passed, ending the test.
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        mainClock.advanceTimeBy(32)
        Thread.sleep(5)
    }
}

/**
 * The text-waiting form of advanceUntil, matching whole text unless substring is set.
 */
private fun ComposeTestRule.advanceUntilText(text: String, substring: Boolean = false) =
    advanceUntil { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
