/*
 * Renders a settings card whose switch turns server syncing of health data on or off, with status
 * text under the description. The class reads and writes MutableState objects supplied by its
 * caller, so each toggle updates both the persisted preference and the in-memory flag, and the
 * card recomposes from the syncing and syncMessage values. When the switch is turned on while some
 * observations are unsynced, it starts syncHistoricalObservations in the given coroutine scope and
 * hands it the same states this card reads.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthSync
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ════════════════════════════════════════════════════════════
// 健康数据同步开关
//
// 只上传问诊与检测的结构化数值，不上传人脸照片。
// 开启时会把尚未同步（remoteId 为空）的历史检测数据补传到服务器。
// ════════════════════════════════════════════════════════════
internal class HealthSyncCardItem(private val preferences: AppPreferences, private val observations: MutableState<List<HomeObservation>>, private val scope: CoroutineScope, private val healthSync: HealthSync, private val healthStore: HealthDataStore, private val syncing: MutableState<Boolean>, private val syncMessage: MutableState<String?>, private val syncEnabled: MutableState<Boolean>, private val profile: UserProfile) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the text column take all width left over, so the switch keeps
                // its natural size at the right end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "同步到服务器用于智能分析",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "只上传问诊与检测的结构化数值，不上传人脸照片。开启后，舌象分析会把这些资料与档案一起交给模型参考。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    // The progress line depends only on the syncing flag and the message below
                    // depends only on syncMessage, so both can show at the same time.
                    if (syncing.value) {
                        Text(
                            text = "正在同步…",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp
                        )
                    }
                    syncMessage.value?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp
                        )
                    }
                }
                // The switch position comes from syncEnabled, so it moves only because the handler
                // writes that state; the preference is saved first so the stored setting matches
                // what is shown.
                Switch(
                    checked = syncEnabled.value,
                    onCheckedChange = { on: Boolean ->
                        preferences.healthSyncEnabled = on
                        syncEnabled.value = on
                        if (!on) {
                            // Turning sync off only changes the flag and the message; it leaves
                            // the syncing state and the observation list as they are.
                            syncMessage.value = "已关闭同步，新数据只保存在本机。"
                        } else {
                            // Unsynced items are picked by a null remoteId. For example, with 5
                            // observations of which 2 have no remoteId, the message reads "正在同步 2
                            // 条历史检测数据…" and those 2 are passed on.
                            val pending = observations.value.filter {
                                it.remoteId == null
                            }
                            // With nothing pending, no coroutine is started and only the
                            // confirmation message is set.
                            if (pending.isEmpty()) {
                                syncMessage.value = "已开启：之后保存的问诊和检测数据会同步到服务器。"
                            } else {
                                syncMessage.value = "正在同步 ${pending.size} 条历史检测数据…"
                                // launch returns at once, so the click handler never waits for the
                                // upload; the message set just before it is visible while the work
                                // runs.
                                scope.launch {
                                    syncHistoricalObservations(
                                        healthStore,
                                        profile,
                                        syncing,
                                        pending,
                                        healthSync,
                                        observations,
                                        syncMessage
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
