/*
 * Builds the settings tab as a page switch held in saveable state, choosing between the home page,
 * the account screen and the profiles screen. System back returns from either sub-page to home.
 * The home page mirrors each preference in local state for the switches and segments, and each
 * handler writes the new value straight through to AppPreferences. The account card shows either
 * the signed-in content or a login form, and the login form's state holders live in SettingsHome,
 * not in the form.
 */
package com.calrenex.capture.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.StoredAccount
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.WHITE_BALANCE_PRESET_COUNT
import com.calrenex.capture.data.WhiteBalanceMode
import com.calrenex.capture.voice.VoiceCoach

/**
 * The 设置 tab: capture switches, white balance, health sync, the account card and the entries to
 * the account and profile screens. Every session change is reported through onSessionChange.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier, onSessionChange: (StoredAccount?) -> Unit) {
    // Any page name other than the two sub-pages falls to the else branch and shows the home page.
    var page by rememberSaveable { mutableStateOf("home") }
    // Enabled only on a sub-page, so on the home page back goes to the system's default handling.
    BackHandler(enabled = page != "home") { page = "home" }
    when (page) {
        "account" -> AccountScreen(onBack = { page = "home" }, onSessionChanged = onSessionChange, modifier = modifier)
        "profiles" -> UserProfilesScreen(onBack = { page = "home" }, onActiveProfileChanged = {}, modifier = modifier)
        else -> SettingsHome(modifier, onSessionChange, onOpen = { page = it })
    }
}

// Everything here is read again from the stores each time the page is shown.
@Composable
private fun SettingsHome(modifier: Modifier, onSessionChange: (StoredAccount?) -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    val accountStore = remember { AccountStore(context) }
    // Built once from the base URL stored when the page is composed; a URL changed afterwards is
    // used only after the page is composed again.
    val apiClient = remember { TongueApiClient(preferences.apiBaseUrl) }
    val scope = rememberCoroutineScope()
    // Leaving for the profiles screen removes this page from composition, so on return the active
    // profile is read again.
    val profile = remember { UserProfileStore(context).activeProfile() }
    // One Boolean per preset slot, true where a calibration is stored. calibrated[slot] below
    // requires at least WHITE_BALANCE_PRESET_COUNT entries here.
    val calibrated = remember { preferences.whiteBalanceProfiles().map { it != null } }
    // Each switch keeps a local copy so the UI updates at once, and its handler also writes the
    // preference.
    var voice by remember { mutableStateOf(preferences.voiceGuidanceEnabled) }
    var autoCapture by remember { mutableStateOf(preferences.autoCaptureEnabled) }
    var healthSync by remember { mutableStateOf(preferences.healthSyncEnabled) }
    var whiteBalanceMode by remember { mutableStateOf(preferences.whiteBalanceMode) }
    var presetSlot by remember { mutableStateOf(preferences.whiteBalancePresetSlot) }
    // Login form state, owned here and handed to AccountScreenForm.
    val session = remember { mutableStateOf(accountStore.session()) }
    val registerMode = remember { mutableStateOf(false) }
    val loginRole = remember { mutableStateOf("user") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { Text("设置", fontSize = 25.sp, fontWeight = FontWeight.SemiBold) }
        item {
            SectionCard("拍摄", "拍摄提示、自动拍摄与白平衡。") {
                // Turning voice off also disables the test button below.
                SettingSwitch("语音引导", "拍摄时播报对准与光线提示。", voice) {
                    voice = it
                    preferences.voiceGuidanceEnabled = it
                }
                // A fresh coach each tap (a coach skips a repeated cue); close lets the clip finish.
                TextButton(onClick = { VoiceCoach(context).run { speak("test"); close() } }, enabled = voice) { Text("试听语音") }
                SettingSwitch("自动拍摄", "对准并稳定后自动拍照。", autoCapture) {
                    autoCapture = it
                    preferences.autoCaptureEnabled = it
                }
                Text("白平衡", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                SegmentRow {
                    // Selecting a mode updates the local state, which shows or hides the preset
                    // row, and also saves it.
                    listOf(WhiteBalanceMode.OFF to "关闭", WhiteBalanceMode.EACH_TIME to "每次", WhiteBalanceMode.PRESET to "预设").forEach { (mode, label) ->
                        SegmentButton(label, whiteBalanceMode == mode, Modifier.weight(1f)) {
                            whiteBalanceMode = mode
                            preferences.whiteBalanceMode = mode
                        }
                    }
                }
                // A preset slot without a calibration is calibrated at the next capture.
                if (whiteBalanceMode == WhiteBalanceMode.PRESET) {
                    // Slots are numbered from 1 on screen but stored from 0; for example, the
                    // second button shows 2 and saves slot 1.
                    SegmentRow {
                        (0 until WHITE_BALANCE_PRESET_COUNT).forEach { slot ->
                            SegmentButton("预设 ${slot + 1}\n${if (calibrated[slot]) "已校准" else "未校准"}", presetSlot == slot, Modifier.weight(1f)) {
                                presetSlot = slot
                                preferences.whiteBalancePresetSlot = slot
                            }
                        }
                    }
                }
            }
        }
        item {
            SectionCard("健康数据", "只上传问诊与检测的结构化数值，不上传人脸照片。") {
                // Only the preference flag changes here; the switch itself uploads nothing.
                SettingSwitch("同步到服务器", "开启后问诊和检测数据会同步用于智能分析。", healthSync) {
                    healthSync = it
                    preferences.healthSyncEnabled = it
                }
            }
        }
        item {
            SectionCard("账号", "当前账号；未登录时可在此登录或注册。") {
                // session is a State read here, so any assignment to it recomposes the card into
                // the other branch.
                val current = session.value
                if (current != null) {
                    AccountCurrentContent(accountStore, session, current, onSessionChange)
                } else {
                    // A new form object is built on every recomposition. Typed phone, password,
                    // role and error survive because their holders are remembered here and passed
                    // in.
                    AccountScreenForm(scope, apiClient, accountStore, onSessionChange, registerMode, loginRole, error, phone, password, busy, session).Content()
                }
                EntryButton("账号与服务") { onOpen("account") }
            }
        }
        item {
            // The subtitle uses the profile read when the page was composed.
            SectionCard("用户档案", "分析使用：${profile.name} · ${profile.summary}") {
                EntryButton("管理档案") { onOpen("profiles") }
            }
        }
    }
}

@Composable
private fun SettingSwitch(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // weight(1f) gives the text column the row's leftover width, which keeps the switch at the
    // end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun SegmentRow(content: @Composable RowScope.() -> Unit) {
    // Children run in RowScope, which is why callers can give each SegmentButton weight(1f) for
    // equal widths.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF1F5F9)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun EntryButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE2E8F0), contentColor = Color.Black),
        shape = RoundedCornerShape(18.dp),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}
