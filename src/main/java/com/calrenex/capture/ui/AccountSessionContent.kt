/*
 * Renders the current account card and drops the local session on request. AccountCurrentContent
 * picks a title and subtitle from the account's guest and doctor flags. Its button clears the
 * store, the shared MutableState and the callback, in that order. AccountLogoutFeature.signOut
 * runs the same three steps and then clears status, so both paths leave the session null.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.StoredAccount
import com.calrenex.capture.data.TongueApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Displays only the passed current account; currentState and onSessionKnown are touched only when
 * the button is pressed.
 */
@Composable
internal fun AccountCurrentContent(
    accountStore: AccountStore,
    currentState: MutableState<StoredAccount?>,
    current: StoredAccount,
    onSessionKnown: (StoredAccount?) -> Unit
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Person, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    when {
                        current.isGuest -> "匿名分析会话"
                        // ifBlank also covers names made only of spaces, so a name of "  " shows
                        // the default doctor label.
                        current.isDoctor -> current.displayName.ifBlank { "医生账号" }
                        else -> "已登录用户"
                    },
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    when {
                        current.isGuest -> "由本机自动维护，不会要求手机号"
                        current.isDoctor -> "医生 · ${current.phone}"
                        else -> current.phone
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Text(
            "匿名会话只用于隔离本机的智能分析记录；不会公开手机号信息。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        // The click does the same for guests and other accounts and only the label differs, so
        // refreshing a guest session means clearing it.
        OutlinedButton(
            onClick = {
                // Drop the stored account, then report the now empty session
                accountStore.clear()
                currentState.value = null
                onSessionKnown(null)
            }
        ) { Text(if (current.isGuest) "刷新匿名会话" else "退出登录") }
    }
}

/**
 * Sign-out as AccountScreen calls it. The service has no sign-out call, so the local session is
 * dropped from the store, the screen state and the caller together.
 */
internal object AccountLogoutFeature {
    fun signOut(
        scope: CoroutineScope,
        apiClient: TongueApiClient,
        accountStore: AccountStore,
        onSessionChanged: (StoredAccount?) -> Unit,
        session: MutableState<StoredAccount?>,
        busy: MutableState<Boolean>,
        clearStatus: () -> Unit,
    ) {
        // Store first, then shared state, then the caller, matching the button above; clearStatus
        // runs last, after the session is gone.
        accountStore.clear()
        session.value = null
        onSessionChanged(null)
        clearStatus()
    }
}
