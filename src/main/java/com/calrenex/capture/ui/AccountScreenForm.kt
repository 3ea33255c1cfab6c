/*
 * Renders a phone-and-password form that either logs in as a user or doctor, or registers a new
 * user account, and then stores the resulting session. Every piece of form state lives in
 * MutableState objects passed in from outside, so the caller owns the state and sees every change.
 * Pressing submit raises busy, clears the error and launches submitAccount on the given scope.
 * submitAccount calls the API client off the main path, saves the result in the account store,
 * publishes the stored session through onSessionChanged, and lowers busy again whether the call
 * succeeded or failed.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.StoredAccount
import com.calrenex.capture.data.TongueApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own: each field is shared with the caller, so a value written here, such
 * as session or error, is immediately visible to whoever created the form.
 */
internal class AccountScreenForm(
    private val scope: CoroutineScope,
    private val apiClient: TongueApiClient,
    private val accountStore: AccountStore,
    private val onSessionChanged: (StoredAccount?) -> Unit,
    private val registerMode: MutableState<Boolean>,
    private val loginRole: MutableState<String>,
    private val error: MutableState<String?>,
    private val phone: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val session: MutableState<StoredAccount?>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = when {
                    // Register mode is checked before the role, so the register title wins even if
                    // the doctor chip was the last choice; entering register mode also forces the
                    // role to user.
                    registerMode.value -> "注册用户账号"
                    loginRole.value == "doctor" -> "医生登录"
                    else -> "用户登录"
                },
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Picking either role always leaves register mode and clears any stale error, so
                // the form falls back to plain login.
                FilterChip(
                    selected = loginRole.value == "user",
                    onClick = {
                        loginRole.value = "user"
                        registerMode.value = false
                        error.value = null
                    },
                    label = { Text("用户") },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = loginRole.value == "doctor",
                    onClick = {
                        loginRole.value = "doctor"
                        registerMode.value = false
                        error.value = null
                    },
                    label = { Text("医生") },
                    modifier = Modifier.weight(1f),
                )
            }
            // The doctor note is only a hint, and the register toggle below resets the role to
            // user, so the app never sends a doctor registration.
            if (loginRole.value == "doctor") {
                Text(
                    text = "医生账号需由管理员在 Web 后台创建并分配。APP 不开放医生注册。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // For example, typing "138 0013 8000" stores "13800138000", so the length check in
            // canSubmit counts digits without spaces.
            OutlinedTextField(
                value = phone.value,
                onValueChange = {
                    // Whitespace is stripped from the phone number as it is typed
                    phone.value = it.filterNot { ch -> ch.isWhitespace() }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("登录密码") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            // A phone of 5 characters, or a password of 7, keeps the button disabled; at 6 and 8
            // characters, with no request in flight, it becomes enabled.
            val canSubmit = phone.value.length >= 6 && password.value.length >= 8 && !busy.value

            Button(
                onClick = {
                    if (busy.value) return@Button
                    busy.value = true
                    error.value = null
                    scope.launch {
                        submitAccount(
                            apiClient = apiClient,
                            registerMode = registerMode,
                            phone = phone,
                            password = password,
                            loginRole = loginRole,
                            accountStore = accountStore,
                            onSessionChanged = onSessionChanged,
                            session = session,
                            error = error,
                            busy = busy,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
            ) {
                // While busy, the in-progress label replaces both the login and register labels.
                Text(
                    when {
                        busy.value -> "处理中..."
                        registerMode.value -> "注册并登录"
                        else -> "登录"
                    },
                )
            }

            // Disabled while busy; turning register mode off keeps whatever role is currently
            // chosen.
            TextButton(
                onClick = {
                    registerMode.value = !registerMode.value
                    // Only user accounts can be registered in the app
                    if (registerMode.value) loginRole.value = "user"
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(if (registerMode.value) "已有账号，去登录" else "新用户，注册账号")
            }

        }
    }
}

// Registers (user only) or logs in with the chosen role, stores the session and reports it; a failure
// shows the server's message. busy is lowered on both paths.
private suspend fun submitAccount(
    apiClient: TongueApiClient,
    registerMode: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    loginRole: MutableState<String>,
    accountStore: AccountStore,
    onSessionChanged: (StoredAccount?) -> Unit,
    session: MutableState<StoredAccount?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // The network call runs on the IO dispatcher, and any exception thrown there is caught by
        // runCatching and reaches onFailure.
        withContext(Dispatchers.IO) {
            if (registerMode.value) {
                // Registration sends the installation id and, if the store already holds a
                // session, that session's id along with the credentials; the role is not sent
                // because only users can register.
                apiClient.register(phone.value, password.value, accountStore.installationId(), accountStore.session()?.sessionId)
            } else {
                apiClient.login(phone.value, password.value, loginRole.value)
            }
        }
    }.onSuccess {
        // The result is saved first and then read back from the store, so the session shown and
        // reported is the one the store holds rather than the raw response.
        accountStore.save(it)
        session.value = accountStore.session()
        onSessionChanged(session.value)
        // Only the password is cleared after success; the phone stays filled in, and register mode
        // is reset so the form returns to login.
        password.value = ""
        registerMode.value = false
    }.onFailure { error.value = it.message ?: "登录失败" }
    // Runs after either the success or the failure branch, so the button and the toggle are
    // re-enabled in both cases.
    busy.value = false
}
