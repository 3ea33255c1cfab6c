/*
 * Draws the label of an AI-assist button inside a Row; isLoading picks both the leading element
 * (an 18dp spinner or an icon) and the wording of the text.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AiAssistButtonLabel(isLoading: Boolean) {
    if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Psychology, contentDescription = null)
    }
    // The spacer sits outside the branch, so the gap before the text is there in both states.
    Spacer(Modifier.width(8.dp))
    Text(if (isLoading) "AI 正在分析…" else "借助 AI 辅助分析")
}
