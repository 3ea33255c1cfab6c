/*
 * Builds the trends tab from two stores when the tab is first composed. Each saved capture becomes
 * a dated row with its profile name and analysis labels. The active profile's health observations
 * are grouped by type, one block per type. Blocks without rows are dropped, and if none are left
 * the start-capture notice is shown instead of the list. Everything is computed once inside
 * remember, so it reflects the stores as they were when the tab was composed.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.formatHealthObservationTime
import com.calrenex.capture.data.readMetadata

/**
 * The 趋势 tab: saved captures with their analysis labels, and the active profile's home
 * measurements, as dated lists newest first, one block per kind.
 */
@Composable
fun TrendsScreen(modifier: Modifier = Modifier, onStartCapture: () -> Unit) {
    val context = LocalContext.current
    val profile = remember { UserProfileStore(context).activeProfile() }
    // Each block is a title and its (date, text) rows; LocalCaptureStore.list is already newest first.
    val groups = remember {
        val captures = LocalCaptureStore.list(context).map { capture ->
            val metadata = capture.readMetadata()
            // Labels are joined as key：value pairs separated by " · "; a capture with no analysis
            // gives null.
            val labels = LocalCaptureStore.intelligentAnalysis(capture)?.labels
                ?.map { (key, value) -> "$key：$value" }?.joinToString(" · ")
            // A null or blank label string falls back to the unanalysed text. For example, an
            // empty labels map joins to "", ifBlank turns that into null, and the row shows 未分析.
            formatCaptureTime(metadata) to "${metadata.profileName} · ${labels?.ifBlank { null } ?: "未分析"}"
        }
        // Measurements cover only the active profile, while captures come from every profile and
        // each row names its own. groupBy keeps the store's row order within a type and orders
        // blocks by first appearance.
        val measurements = HealthDataStore(context).observations(profile.id)
            .groupBy { it.type }
            .map { (type, rows) -> type.label to rows.map { formatHealthObservationTime(it.observedAt) to it.displayValue } }
        (listOf("舌象" to captures) + measurements).filter { it.second.isNotEmpty() }
    }
    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (groups.isEmpty()) {
            StartCaptureNotice("还没有可以查看变化的记录", "保存舌象或在健康页录入家庭检测后，会在这里按日期列出。", onStartCapture)
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    Text("趋势", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                    Text("家庭检测：${profile.name}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                // Each block adds one title item and one item per row to the same LazyColumn.
                groups.forEach { (title, rows) ->
                    item { Text(title, Modifier.padding(top = 12.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary) }
                    items(rows) { (date, text) ->
                        Row(Modifier.fillMaxWidth()) {
                            // The fixed 128 dp date column keeps the texts aligned across rows and
                            // blocks.
                            Text(date, Modifier.width(128.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(text, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
