/*
 * Two Compose screens, one for the account and analysis-service settings and one for editing user
 * profiles, plus a shared back-button header. AccountScreen keeps its form and status values in
 * remembered mutable state. It rebuilds its API client whenever the active service address
 * changes. When that address changes it clears the stored account and reports a null session to
 * the caller. Sign-in and registration run on the IO dispatcher inside a coroutine, and their
 * result is written to AccountStore and then read back. UserProfilesScreen holds a draft profile
 * plus age, height and weight texts keyed by the draft's id, and hands them to
 * UserProfilesScreenContent.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.StoredAccount
import com.calrenex.capture.data.TongueApiClient
import com.calrenex.capture.data.UserProfile
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.normalizeApiBaseUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reports every session change to onSessionChanged: the stored account after a successful login or
 * registration, and null whenever the service address changes. Logout is handed to
 * AccountLogoutFeature.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onSessionChanged: (StoredAccount?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val accountStore = remember { AccountStore(context) }
    val preferences = remember { AppPreferences(context) }
    // apiBaseUrl is the address in effect, while serverUrl is only the text being edited. Typing
    // changes serverUrl alone, and the value reaches apiBaseUrl only through "保存并连接" or "默认".
    val apiBaseUrl = remember { mutableStateOf(preferences.apiBaseUrl) }
    val serverUrl = remember { mutableStateOf(apiBaseUrl.value) }
    // Keyed on the active address, so a new client is built only when apiBaseUrl changes and not
    // on each keystroke in the server field.
    val apiClient = remember(apiBaseUrl.value) { TongueApiClient(apiBaseUrl.value) }
    val scope = rememberCoroutineScope()
    // Read from the store once. After that it is set by hand after login, logout and server
    // changes, so edits made elsewhere to AccountStore are not picked up here.
    val session = remember { mutableStateOf(accountStore.session()) }
    val registerMode = remember { mutableStateOf(false) }
    // Holds either "user" or "admin". The same string selects a segment and is sent as the role
    // argument of login.
    val loginRole = remember { mutableStateOf("user") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A single flag that disables both the logout button and the submit button while a request is
    // running.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val serverBusy = remember { mutableStateOf(false) }
    val serverMessage = remember { mutableStateOf<String?>(null) }
    val serverError = remember { mutableStateOf<String?>(null) }

    // The normalized address is saved to preferences and made active before the connection test. A
    // failed test therefore still leaves the new address stored and in use, with its error shown.
    fun saveAndTestServer() {
        // Returns at once while a test is running, so taps that arrive before the button disables
        // do not start a second test.
        if (serverBusy.value) {
            return
        }
        val normalized = normalizeApiBaseUrl(serverUrl.value)
        // The check runs after normalization, so two inputs that normalize to the same address
        // count as unchanged and keep the signed-in session.
        val serverChanged = normalized != apiBaseUrl.value
        preferences.apiBaseUrl = normalized
        serverUrl.value = normalized
        apiBaseUrl.value = normalized
        if (serverChanged) {
            accountStore.clear()
            session.value = null
            onSessionChanged(null)
        }
        // Old messages are cleared before launching, so only the result of this test is shown.
        serverBusy.value = true
        serverMessage.value = null
        serverError.value = null
        scope.launch {
            // runCatching turns any thrown exception from the health call into the error text,
            // falling back to a fixed message when it has none.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    testServerVersion(normalized)
                }
            }
            result.onSuccess { version ->
                serverMessage.value = "连接成功，服务版本 $version。匿名会话会在首次智能分析时自动创建。"
            }
            result.onFailure { throwable ->
                serverError.value = throwable.message ?: "无法连接分析服务"
            }
            // Runs after either outcome, so the button re-enables whether the test succeeded or
            // failed.
            serverBusy.value = false
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            ScreenTitle(
                title = "账号与服务",
                subtitle = "管理登录、分析服务和会话",
                onBack = onBack,
            )
        }
        item {
            SectionCard("登录 / 注册", "登录可让档案、拍摄和报告记录跟着账号走。") {
                // The current-account line and logout button appear only while a session exists.
                // The login form below is shown in both cases.
                session.value?.let { account ->
                    InfoRow("当前", "${account.roleLabel()} ${account.phone}")
                    // clearStatus lets the logout flow wipe this screen's error text without
                    // owning the error state itself.
                    Button(
                        onClick = {
                            AccountLogoutFeature.signOut(
                                scope = scope,
                                apiClient = apiClient,
                                accountStore = accountStore,
                                onSessionChanged = onSessionChanged,
                                session = session,
                                busy = busy,
                                clearStatus = {
                                    error.value = null
                                },
                            )
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White,
                        ),
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Text("退出登录", fontWeight = FontWeight.SemiBold)
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFF1F5F9))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Switching between login and register keeps the typed phone and password.
                    SegmentButton("登录", !registerMode.value, Modifier.weight(1f)) {
                        registerMode.value = false
                    }
                    SegmentButton("注册", registerMode.value, Modifier.weight(1f)) {
                        registerMode.value = true
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFF1F5F9))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SegmentButton("普通用户", loginRole.value == "user", Modifier.weight(1f)) {
                        loginRole.value = "user"
                        error.value = null
                    }
                    // Choosing admin also forces login mode. The register segment can still be
                    // tapped afterwards, and in that case the IO block throws before any request
                    // is sent.
                    SegmentButton("管理员", loginRole.value == "admin", Modifier.weight(1f)) {
                        loginRole.value = "admin"
                        registerMode.value = false
                        error.value = null
                    }
                }
                // Only digits are kept, and the value is cut to 11 characters. For example,
                // pasting "138-0013-8000x" leaves "13800138000".
                LabeledField("手机号") {
                    FormTextField(
                        value = phone.value,
                        onValueChange = {
                            phone.value = it.filter { char -> char.isDigit() }.take(11)
                            error.value = null
                        },
                        placeholder = "请输入手机号",
                        keyboardType = KeyboardType.Phone,
                    )
                }
                LabeledField("密码") {
                    FormTextField(
                        value = password.value,
                        onValueChange = {
                            password.value = it
                            error.value = null
                        },
                        placeholder = "至少 6 位",
                        keyboardType = KeyboardType.Password,
                    )
                }
                error.value?.let { ValidationAlert(it) }
                Button(
                    onClick = {
                        scope.launch {
                            val cleanPhone = phone.value.trim()
                            // The phone is checked before the password, so only the first failing
                            // rule is reported. A 7-digit phone with a 3-character password shows
                            // only the phone message.
                            val validationError = when {
                                cleanPhone.length != 11 -> "手机号必须是 11 位。"
                                password.value.length < 6 -> "密码至少需要 6 位。"
                                else -> null
                            }
                            if (validationError != null) {
                                error.value = validationError
                                return@launch
                            }
                            // busy is set only after validation passes, so invalid input never
                            // disables the buttons.
                            busy.value = true
                            error.value = null
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    // The mode and role are read when the block runs, so the
                                    // selection at the moment of the tap decides which request is
                                    // sent.
                                    if (registerMode.value) {
                                        if (loginRole.value == "admin") {
                                            throw IllegalStateException("管理员账号不能通过 App 注册。")
                                        }
                                        // Sends the device installation id and the id of any
                                        // stored session, which is null when nothing is stored, so
                                        // the server can link earlier activity to the new account.
                                        apiClient.register(
                                            phone = cleanPhone,
                                            password = password.value,
                                            deviceInstallId = accountStore.installationId(),
                                            migrateSessionId = accountStore.session()?.sessionId,
                                        )
                                    } else {
                                        apiClient.login(cleanPhone, password.value, loginRole.value)
                                    }
                                }
                            }.onSuccess { account ->
                                accountStore.save(account)
                                // The session is read back from the store after saving rather than
                                // taken from the returned account. The screen and the caller
                                // therefore see the stored form of the account.
                                session.value = accountStore.session()
                                onSessionChanged(accountStore.session())
                                phone.value = ""
                                password.value = ""
                                registerMode.value = false
                            }.onFailure {
                                // On failure the typed phone and password are kept so they can be
                                // corrected. They are cleared only on success.
                                error.value = it.message ?: "登录失败"
                            }
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Teal, contentColor = Color.White),
                    shape = RoundedCornerShape(18.dp),
                ) {
                    // Label precedence is busy first, then register mode, then the admin role, and
                    // login otherwise.
                    Text(
                        text = when {
                            busy.value -> "处理中..."
                            registerMode.value -> "注册并登录"
                            loginRole.value == "admin" -> "管理员登录"
                            else -> "登录"
                        },
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        item {
            // The field edits serverUrl only. Any message or error from the last test is hidden as
            // soon as the text changes.
            SectionCard("分析服务", "修改后自动连接，成功后作为新的默认服务地址。") {
                FormTextField(
                    value = serverUrl.value,
                    onValueChange = {
                        serverUrl.value = it
                        serverMessage.value = null
                        serverError.value = null
                    },
                    keyboardType = KeyboardType.Uri,
                )
                // An error and a success message cannot both be set, because each test clears both
                // before it starts.
                serverError.value?.let { Alert(it, isError = true) }
                serverMessage.value?.let { Alert(it, isError = false) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { saveAndTestServer() },
                        enabled = !serverBusy.value,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Teal, contentColor = Color.White),
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Text(
                            text = if (serverBusy.value) "连接中..." else "保存并连接",
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Unlike saving, restoring the default runs no connection test. It reads
                    // apiBaseUrl again after clearing the saved value and uses that result as both
                    // the active address and the edited address.
                    Button(
                        onClick = {
                            preferences.clearSavedApiBaseUrl()
                            val defaultUrl = preferences.apiBaseUrl
                            if (defaultUrl != apiBaseUrl.value) {
                                // As in saveAndTestServer, the old server's session goes with it.
                                accountStore.clear()
                                session.value = null
                                onSessionChanged(null)
                            }
                            apiBaseUrl.value = defaultUrl
                            serverUrl.value = defaultUrl
                            serverError.value = null
                            serverMessage.value = "已恢复默认 ${preferences.activeApiLabel()}：${defaultUrl}。"
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE2E8F0), contentColor = Color.Black),
                        shape = RoundedCornerShape(18.dp),
                    ) { Text("默认", fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        // Fixed hint text with no state behind it.
        item {
            Text(
                text = "不登录不能拍摄上传；服务地址变更后需要重新登录。",
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF94A3B8),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )
        }
    }

}

/**
 * Edits one profile at a time, the draft. A profile becomes the one used for analysis only through
 * setActiveProfile in the switch section, which is followed by onActiveProfileChanged.
 */
@Composable
fun UserProfilesScreen(
    onBack: () -> Unit,
    onActiveProfileChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val store = remember { UserProfileStore(context) }
    // A snapshot of the store's profiles. It is reloaded only after a profile is created here.
    val profiles = remember { mutableStateOf(store.profiles()) }
    // The draft starts as the store's active profile, so the screen opens on the profile currently
    // used for analysis.
    val draft = remember { mutableStateOf(store.activeProfile()) }
    // draft.id 是这三个 state 的 remember key：切换档案时 draft 换成另一个档案，key 变化，
    // 年龄/身高/体重文本随之重建并取新档案的数值；逐键输入只改 draft 的字段、id 不变，state 保持。
    val ageText = remember(draft.value.id) { mutableStateOf(draft.value.ageYears?.toString() ?: "") }
    // Height is shown with no decimals and weight with one, so 172.4 becomes "172" and 64.96
    // becomes "65.0". String.format uses the default locale, so the decimal separator follows the
    // device settings.
    val heightText = remember(draft.value.id) {
        mutableStateOf(draft.value.heightCm?.let { "%.0f".format(it) } ?: "")
    }
    val weightText = remember(draft.value.id) {
        mutableStateOf(draft.value.weightKg?.let { "%.1f".format(it) } ?: "")
    }
    val message = remember { mutableStateOf<String?>(null) }

    // Changing the draft also changes its id, which rebuilds the three text states above and
    // clears any message.
    fun select(profile: UserProfile) {
        draft.value = profile
        message.value = null
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            ScreenTitle(
                title = "用户档案",
                subtitle = "分析时参考的年龄、身高和体重",
                onBack = onBack,
            )
        }
        item {
            SectionCard("档案", "选择要编辑的档案。") {
                // Each profile is drawn as a segment and highlighted when its id matches the
                // draft.
                profiles.value.forEach { profile ->
                    SegmentButton(profile.name, profile.id == draft.value.id, Modifier.fillMaxWidth()) {
                        select(profile)
                    }
                }
                // Creates a profile with an empty name, reloads the list so it appears, then makes
                // it the draft.
                Button(
                    onClick = {
                        val created = store.create("")
                        profiles.value = store.profiles()
                        select(created)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE2E8F0), contentColor = Color.Black),
                    shape = RoundedCornerShape(18.dp),
                ) { Text("新建档案", fontWeight = FontWeight.SemiBold) }
            }
        }
        item {
            SectionCard("基础信息", "保存后作为分析使用的档案。") {
                // The call returns a composable function value, which is invoked in place with the
                // shared state it needs to edit and save the draft.
                UserProfilesScreenContent(store, onActiveProfileChanged, draft, ageText, weightText, heightText, profiles, message)()
            }
        }
        // Shown only when more than one profile exists. It lists every profile except the draft,
        // so with two profiles it offers exactly one button.
        if (profiles.value.size > 1) {
            item {
                SectionCard("切换档案", "选择用于分析的档案。") {
                    // The store is updated before the draft changes and the caller is notified, so
                    // onActiveProfileChanged sees the new active profile.
                    profiles.value.filter { it.id != draft.value.id }.forEach { profile ->
                        Button(
                            onClick = {
                                store.setActiveProfile(profile.id)
                                select(profile)
                                onActiveProfileChanged()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE2E8F0), contentColor = Color.Black),
                            shape = RoundedCornerShape(18.dp),
                        ) { Text("用于分析：${profile.name}", fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
    }
}

/**
 * Shared header: a back icon button, then a large title over a smaller subtitle in the
 * surface-variant color.
 */
@Composable
internal fun ScreenTitle(title: String, subtitle: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            BackIcon()
        }
        Column(modifier = Modifier.padding(start = 4.dp)) {
            Text(title, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}

// Reads the service version from v1/health at the given address; throws ApiException on failure.
private fun testServerVersion(baseUrl: String): String = TongueApiClient(baseUrl).health()
