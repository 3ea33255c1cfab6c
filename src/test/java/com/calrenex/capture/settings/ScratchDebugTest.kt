package com.calrenex.capture.settings

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.calrenex.capture.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchDebugTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @Test fun dump() {
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("预设").performClick()
        println("TREE1\n" + compose.onRoot(useUnmergedTree = false).printToString())
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("账号与服务"))
        println("TREE2\n" + compose.onRoot(useUnmergedTree = false).printToString())
        compose.onNodeWithText("账号与服务").performClick()
        println("TREE3\n" + compose.onRoot(useUnmergedTree = false).printToString())
    }
}
