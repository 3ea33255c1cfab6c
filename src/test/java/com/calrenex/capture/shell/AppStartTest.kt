package com.calrenex.capture.shell

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.MainActivity
import com.calrenex.capture.data.AppPreferences
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tonguehealth.stub.TongueStubServer

/**
 * The app's start, and the README's start command: MainActivity under Robolectric, pointed at
 * the stand-in server, prints the text of its first screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val mainThread = ComposeMainThread()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(mainThread.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        private lateinit var server: TongueStubServer
        override fun before() {
            server = TongueStubServer(port = 0).start()
            // This is written before the compose rule launches MainActivity, which is why this
            // resource is the outermost rule.
            AppPreferences(ApplicationProvider.getApplicationContext()).apiBaseUrl = server.baseUrl
        }
        override fun after() = server.stop()
    }).around(mainThread).around(compose)

    @Test
    fun startShowsCaptureEntryAndTabsSwitch() {
        compose.waitForIdle()
        // Prints the unmerged semantics tree to the test output, which lists text nodes that
        // merging would fold into their parents.
        println(compose.onRoot(useUnmergedTree = true).printToString())
        listOf("看舌", "记录", "健康", "趋势", "问诊", "设置", "采集舌象", "打开相机", "从相册选择").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // After switching tabs, the settings entry must appear and the capture entry must be gone,
        // so the tab replaces the first screen rather than drawing over it.
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("语音引导").assertExists()
        compose.onNodeWithText("采集舌象").assertDoesNotExist()
    }
}
