/*
 * Checks MainActivity's startup update prompt from start to finish. A server offering version 20
 * shows the version name and notes. 下载更新 fires a VIEW intent for the download link and closes the
 * prompt, a recreated activity shows the prompt again, and 稍后 closes it. The offer of 19, or an
 * unreachable server, leaves the prompt hidden. serverRule is the outer rule, so the server
 * address is stored before the compose rule launches the activity.
 */
package com.calrenex.capture.shell

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.ComposeMainThread
import com.calrenex.capture.MainActivity
import com.calrenex.capture.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tonguehealth.stub.TongueStubServer

/** The update check MainActivity runs at start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private lateinit var server: TongueStubServer

    // Before MainActivity starts: a server offering version 20 (tests named "newer...") or 19,
    // and the app's server address pointed at it.
    private val serverRule = object : TestWatcher() {
        override fun starting(description: Description) {
            // Only the method name picks the offer, so a test whose name lacks the "newer" prefix
            // gets the version 19 server.
            val newer = description.methodName.startsWith("newer")
            server = TongueStubServer(
                versionCode = if (newer) 20 else 19,
                versionName = if (newer) "1.0.0" else "0.9.3",
                notes = "修复舌象裁剪问题",
                downloadUrl = "https://example.com/calrenex.apk",
            ).start()
            AppPreferences(ApplicationProvider.getApplicationContext()).apiBaseUrl = server.baseUrl
        }

        // JUnit calls finished after a pass or a failure, so the server is stopped either way.
        override fun finished(description: Description) = server.stop()
    }
    private val mainThread = ComposeMainThread()
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(mainThread.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(serverRule).around(mainThread).around(compose)

    /**
     * Substring matching lets "发现新版本 1.0.0" count as a match. fetchSemanticsNodes gives an empty
     * list rather than failing, so this works both inside waitUntil and in assertFalse.
     */
    private fun promptShown() =
        compose.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isNotEmpty()

    // The check runs on Dispatchers.IO; give it time, then let the main thread apply its result.
    private fun settle() {
        // A fixed pause is used because a prompt that never appears gives waitUntil nothing to
        // wait for.
        Thread.sleep(1_500)
        compose.waitForIdle()
    }

    @Test
    fun newerVersionShowsPromptWithNotes() {
        compose.waitUntil(10_000) { promptShown() }
        compose.onNodeWithText("发现新版本 1.0.0").assertExists()
        compose.onNodeWithText("修复舌象裁剪问题", substring = true).assertExists()

        compose.onNodeWithText("下载更新").performClick()
        // Robolectric records the started intent instead of opening a browser, and this reads the
        // intent that the click fired.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/calrenex.apk", opened.dataString)
        assertFalse(promptShown())

        // The prompt is kept in plain remember: a recreated activity checks again; 稍后 closes it.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { promptShown() }
        compose.onNodeWithText("稍后").performClick()
        assertFalse(promptShown())
    }

    @Test
    fun sameVersionOrFailedCheckShowsNoPrompt() {
        settle()
        assertFalse(promptShown())

        // With the server gone, the recreated activity's check fails, which covers the
        // failed-check case.
        server.stop()
        compose.activityRule.scenario.recreate()
        settle()
        assertFalse(promptShown())
    }
}
