/*
 * Drives MainActivity's 设置 tab and its account screen under Robolectric against a TongueStubServer
 * seeded with one doctor and one admin account. The rule chain starts the server, points
 * AppPreferences at it and stores a calibrated white balance profile before mainThread and the
 * compose rule launch the activity. Helpers scroll the scrollable container to a node before
 * acting on it. open clicks the last node with a given text, and type replaces the whole content
 * of an editable node matched by label or matcher. Results are checked in AppPreferences,
 * AccountStore and UserProfileStore.
 */
package com.calrenex.capture.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.MainActivity
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.ProfileSex
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.WhiteBalanceMode
import com.calrenex.capture.data.WhiteBalanceProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tonguehealth.stub.TongueStubServer

/** Settings, account and profiles driven through MainActivity's 设置 tab against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val mainThread = ComposeMainThread()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(mainThread.dispatcher)
    private lateinit var server: TongueStubServer
    /**
     * This getter fetches the application context again on each access.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = TongueStubServer(port = 0, doctors = "13900000001:docpass88:王医生", admins = "13700000001:adminpass8:管理员").start()
            AppPreferences(context).apiBaseUrl = server.baseUrl
            // The profile is saved to slot index 1, which the screen labels "预设 2 已校准". Picking
            // "预设 3" later stores slot 2, so the labels are one-based and the slots zero-based.
            AppPreferences(context).saveWhiteBalanceProfile(WhiteBalanceProfile(1.1f, 1f, 0.9f, "2024-05-01T08:00:00Z"), 1)
        }
        override fun after() = server.stop()
    }).around(mainThread).around(compose)

    // Brings the node into the small Robolectric screen before the click.
    private fun open(text: String) {
        // The node is scrolled into view before the click. When the same text appears more than
        // once, the last matching node is the one clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()
    }

    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String) = type(hasText(label), value)

    /**
     * performTextReplacement replaces the field's whole content, so typing into a field again does
     * not append.
     */
    private fun type(field: SemanticsMatcher, value: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction() and field)
        compose.onNode(hasSetTextAction() and field).performTextReplacement(value)
    }

    /**
     * Matches any node with the Password semantics property set; this is how the password field is
     * found.
     */
    private val password = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)

    @Test
    fun switchesAndPresetSlotPersist() {
        compose.onNodeWithText("设置").performClick()
        // The first two toggles are voice guidance and auto capture, both asserted off below.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        open("预设")
        compose.onNodeWithText("预设 2\n已校准").assertExists()
        open("预设 3\n未校准")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("同步到服务器"))
        // After scrolling to 同步到服务器, the last toggle is health sync.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        val prefs = AppPreferences(context)
        assertFalse(prefs.voiceGuidanceEnabled)
        assertFalse(prefs.autoCaptureEnabled)
        assertFalse(prefs.healthSyncEnabled)
        assertEquals(WhiteBalanceMode.PRESET, prefs.whiteBalanceMode)
        assertEquals(2, prefs.whiteBalancePresetSlot)
        // The entry opens the account screen and back returns to the settings.
        open("账号与服务")
        compose.onNodeWithText("管理登录、分析服务和会话").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("语音引导").assertExists()
    }

    @Test
    fun registerLogOutAndDoctorLoginSwitchesShell() {
        compose.onNodeWithText("设置").performClick()
        open("新用户，注册账号")
        type("手机号", "13800000001")
        type("登录密码", "secret123")
        open("注册并登录")
        // Registering signs the new user in. Logging out clears the session, and a doctor login
        // then shows the doctor workbench with role "doctor".
        waitText("已登录用户")
        assertEquals("13800000001", AccountStore(context).session()?.phone)
        open("退出登录")
        assertNull(AccountStore(context).session())
        open("医生")
        type("手机号", "13900000001")
        type("登录密码", "docpass88")
        open("登录")
        waitText("医生工作台")
        assertEquals("doctor", AccountStore(context).session()?.role)
    }

    @Test
    fun accountScreenChecksServerAndLogin() {
        TongueApiClient(server.baseUrl).register("13800000002", "secret123")
        compose.onNodeWithText("设置").performClick()
        open("账号与服务")
        // Connecting reports the server's version string, which shows that the base URL reaches
        // this server.
        open("保存并连接")
        waitText("服务版本 tongue-stub 1.0")
        // Form checks: the phone is checked first, then the password; a wrong password shows the server's message.
        val login = { open("登录") }
        // A 7-digit phone fails the 11-digit check before the password is looked at. The field is
        // then found by the text it now holds.
        type("请输入手机号", "1380000")
        login()
        compose.onNodeWithText("手机号必须是 11 位。").assertExists()
        type("1380000", "13800000002")
        // A 3-character password fails the 6-character minimum, and a wrong one shows the server's
        // error message.
        type(password, "123")
        login()
        compose.onNodeWithText("密码至少需要 6 位。").assertExists()
        type(password, "wrongpass")
        login()
        waitText("手机号或密码错误")
        type(password, "secret123")
        login()
        waitText("当前")
        // Admin login refuses a user's account and signs an admin in as 管理员.
        open("管理员")
        type("请输入手机号", "13800000002")
        type(password, "secret123")
        open("管理员登录")
        waitText("该账号不是管理员账号")
        // The phone field still holds the user's number, so it is matched by that text.
        type(hasText("13800000002"), "13700000001")
        type(password, "adminpass8")
        open("管理员登录")
        waitText("管理员 13700000001")
        assertEquals("admin", AccountStore(context).session()?.role)
        // The same address without scheme or slash keeps the session; another address drops it.
        type(hasText(server.baseUrl), server.baseUrl.removePrefix("http://").trimEnd('/'))
        open("保存并连接")
        waitText("连接成功")
        assertEquals("13700000001", AccountStore(context).session()?.phone)
        type(hasText(server.baseUrl), "http://127.0.0.1:9/")
        open("保存并连接")
        waitText("无法连接分析服务")
        assertNull(AccountStore(context).session())
        // 默认 restores the default address in preferences.
        open("默认")
        assertEquals("https://api.example/tongue-health/", AppPreferences(context).apiBaseUrl)
        // Going back to the default address drops a session that the custom server issued.
        type(hasText("https://api.example/tongue-health/"), server.baseUrl)
        open("保存并连接")
        waitText("连接成功")
        // A session from the custom server is saved straight to AccountStore, so that switching to
        // the default address has a session to drop.
        AccountStore(context).save(TongueApiClient(server.baseUrl).login("13800000002", "secret123"))
        open("默认")
        assertNull(AccountStore(context).session())
    }

    @Test
    fun newProfileEditedAndChosenIsActive() {
        compose.onNodeWithText("设置").performClick()
        open("管理档案")
        open("新建档案")
        type("称呼", "小林")
        // The chosen sex and the typed age, height and weight are stored as FEMALE, 34, 162f and
        // 51.5f, and the new profile becomes the active one.
        open("女")
        type("年龄", "34")
        type("身高", "162")
        type("体重", "51.5")
        open("保存档案")
        val active = UserProfileStore(context).activeProfile()
        assertEquals(listOf("小林", ProfileSex.FEMALE, 34, 162f, 51.5f), listOf(active.name, active.sex, active.ageYears, active.heightCm, active.weightKg))
        // Choosing the first profile again makes it the one used for analysis.
        open("用于分析：本人")
        assertEquals("本人", UserProfileStore(context).activeProfile().name)
    }
}
