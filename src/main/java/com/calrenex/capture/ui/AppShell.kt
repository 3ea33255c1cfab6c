/*
 * Chooses between the doctor workspace and a tabbed patient interface, and overlays an update
 * prompt on whichever is shown. The session is read from AccountStore once, on first composition,
 * and is afterwards replaced only by the logout and settings callbacks. The selected tab is kept
 * as an enum name that survives recreation. A one-time background fetch of version info fills
 * pendingUpdate, and that value alone drives the dialog.
 */
package com.calrenex.capture.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.calrenex.capture.BuildConfig
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppVersionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CalreNexApp() {
    val context = LocalContext.current
    // Holds an AppTab name, not the enum. Tab clicks write tab.name, but the history and trends
    // callbacks write the literal "CAPTURE", so renaming that entry means changing those strings
    // too.
    var selectedTabName by rememberSaveable { mutableStateOf("CAPTURE") }
    // Plain remember: if the composable re-enters composition, this resets to null and the effect
    // fetches again, so a dismissed prompt can come back.
    var pendingUpdate by remember { mutableStateOf<AppVersionInfo?>(null) }
    val accountStore = remember { AccountStore(context) }
    // Later changes inside the store are not observed here.
    var account by remember { mutableStateOf(accountStore.session()) }
    // Unknown saved names fall back to the capture tab
    val selectedTab = AppTab.entries.firstOrNull { it.name == selectedTabName } ?: AppTab.CAPTURE

    // Keyed on Unit, so this runs once per entry into composition. Any exception from
    // loadVersionInfo becomes null through runCatching.
    LaunchedEffect(Unit) {
        val info = runCatching { withContext(Dispatchers.IO) { loadVersionInfo(context) } }.getOrNull()
        // The dialog appears only when the fetched versionCode exceeds this build's VERSION_CODE.
        // A failed or null load leaves it hidden.
        if (info != null && info.versionCode > BuildConfig.VERSION_CODE) {
            pendingUpdate = info
        }
    }
    // A null account, or one whose isDoctor is not true, gets the tabbed interface.
    if (account?.isDoctor == true) {
        DoctorWorkspaceScreen(onLogout = { account = null })
    } else {
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // One item per enum entry, in declaration order.
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTabName = tab.name },
                        icon = { Text(tab.icon) },
                        label = { Text(tab.label) }
                    )
                }
            }
        }
    ) { padding ->
        when (selectedTab) {
            AppTab.CAPTURE -> CaptureTab(Modifier.padding(padding))
            AppTab.HISTORY -> HistoryScreen(Modifier.padding(padding), onStartCapture = { selectedTabName = "CAPTURE" })
            AppTab.HEALTH -> HealthScreen(Modifier.padding(padding))
            AppTab.TRENDS -> TrendsScreen(Modifier.padding(padding), onStartCapture = { selectedTabName = "CAPTURE" })
            AppTab.CONSULT -> ConsultationScreen(Modifier.padding(padding))
            AppTab.SETTINGS -> SettingsScreen(Modifier.padding(padding), onSessionChange = { account = it })
        }
    }
    }
    // Placed after the if/else so the prompt can appear over either the doctor workspace or the
    // tabs.
    pendingUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = { pendingUpdate = null },
            title = { Text("发现新版本 ${update.versionName}") },
            text = {
                Text(
                    buildString {
                        append("当前版本 ${BuildConfig.VERSION_NAME}，建议下载安装最新版。")
                        // The notes follow a blank line, and are added only when they contain
                        // non-whitespace text.
                        if (update.notes.isNotBlank()) {
                            append("\n\n")
                            append(update.notes)
                        }
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (update.downloadUrl.isNotBlank()) {
                            // A blank URL skips the launch. FLAG_ACTIVITY_NEW_TASK lets a
                            // non-Activity context start it. A failure such as having no handler
                            // is swallowed, and the dialog closes either way.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(intent) }
                        }
                        pendingUpdate = null
                    }
                ) { Text("下载更新") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUpdate = null }) { Text("稍后") }
            }
        )
    }
}
