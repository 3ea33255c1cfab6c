/*
 * Deletes a medical record through the service, then reloads the profile's stored records for the
 * caller and reports the outcome as a status message.
 */
package com.calrenex.capture.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calrenex.capture.data.LocalMedicalRecord
import com.calrenex.capture.data.MedicalRecordService
import com.calrenex.capture.data.MedicalRecordStore
import com.calrenex.capture.data.UserProfile

suspend fun deleteMedicalRecord(
    onRecordsChanged: (List<LocalMedicalRecord>) -> Unit,
    context: Context,
    profile: UserProfile,
    service: MedicalRecordService,
    record: LocalMedicalRecord,
    uploadMessage: MutableState<String?>,
) {
    // Any failure of the remote delete counts as "not deleted"
    val deleted = runCatching { service.delete(record) }.getOrDefault(false)
    // The list is reloaded and passed on even when the delete failed, so the UI shows whatever the
    // store holds.
    onRecordsChanged(MedicalRecordStore.list(context, profile.id))
    uploadMessage.value =
        if (deleted) "已删除病例资料。" else "删除失败，请检查网络后重试。"
}
