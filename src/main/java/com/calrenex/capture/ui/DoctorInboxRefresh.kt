/*
 * Runs an inbox refresh through a loader that the caller supplies, passing the session, the client
 * and the state holders for items, pending count, error and loading flag straight through.
 */
package com.calrenex.capture.ui

import androidx.compose.runtime.MutableState

import com.calrenex.capture.data.DoctorInboxItem
import com.calrenex.capture.data.StoredAccount
import com.calrenex.capture.data.TongueApiClient

// The inbox loader lives inside DoctorWorkspaceScreen, so the caller hands it in.
private suspend fun refreshDoctorInbox(
    session: StoredAccount,
    api: TongueApiClient,
    inbox: MutableState<List<DoctorInboxItem>>,
    pending: MutableState<Int>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadInbox: suspend (
        StoredAccount,
        TongueApiClient,
        MutableState<List<DoctorInboxItem>>,
        MutableState<Int>,
        MutableState<String?>,
        MutableState<Boolean>,
    ) -> Unit,
) {
    // Any exception from loadInbox reaches the caller, because nothing here catches it.
    loadInbox(session, api, inbox, pending, error, loading)
}
