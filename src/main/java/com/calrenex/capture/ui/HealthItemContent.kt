/*
 * Renders, inside a lazy list item, a column with a full-width save button, a short hint line and,
 * when present, the latest save message. The button's click handler is a remembered
 * SubmitAllAction that carries all the passed states and services. The saving itself happens in
 * submitAll, while this composable only reads syncing and savedMessage to draw itself.
 */
package com.calrenex.capture.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthQuestionnaire
import com.calrenex.capture.data.HealthSync
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.UserProfile
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.HealthItemContent(
    questionnaire: MutableState<HealthQuestionnaire>,
    healthStore: HealthDataStore,
    context: Context,
    observations: MutableState<List<HomeObservation>>,
    scope: CoroutineScope,
    healthSync: HealthSync,
    syncing: MutableState<Boolean>,
    profile: UserProfile,
    syncEnabled: MutableState<Boolean>,
    savedMessage: MutableState<String?>
) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // The action is only recreated when one of its data dependencies changes.
    val submitAll = remember(questionnaire, healthStore, context, observations, scope, healthSync, profile) {
        // Arguments are positional in the constructor's order, which differs from this function's
        // parameter order; syncing and syncEnabled are both MutableState<Boolean>, so swapping
        // them would still compile.
        SubmitAllAction(
            healthStore,
            context,
            profile,
            scope,
            syncing,
            questionnaire,
            observations,
            syncEnabled,
            savedMessage,
            healthSync
        )
    }
    // Because syncing.value is read here, the button is recomposed and re-enabled as soon as that
    // state turns false.
    Button(
        onClick = submitAll,
        modifier = Modifier.fillMaxWidth(),
        enabled = !syncing.value,
        content = { Text("一键保存") }
    )
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "一次保存问诊、家庭检测和最近舌象摘要；开启同步时会同时上传到服务器。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    // Read once into a local so the null check smart-casts; a null value shows no message and no
    // spacer.
    val message = savedMessage.value
    if (message != null) {
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = message,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp
        )
    }
}
