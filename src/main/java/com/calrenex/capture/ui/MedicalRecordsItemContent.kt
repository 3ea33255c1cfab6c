/*
 * Shows the profile's records as a lazy-list item with deletion enabled and selection turned off.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calrenex.capture.data.LocalMedicalRecord
import com.calrenex.capture.data.UserProfile

private class MedicalRecordsItemContent(
    private val profile: UserProfile,
    private val records: MutableState<List<LocalMedicalRecord>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The empty set and no-op toggle keep anything from being selected; any refreshed list
        // replaces records.value, so readers of that state recompose.
        MedicalRecordPickerSection(
            profile = profile,
            records = records.value,
            selectedIds = emptySet(),
            onToggle = {},
            onRecordsChanged = { records.value = it },
            showDelete = true,
        )
    }
}
