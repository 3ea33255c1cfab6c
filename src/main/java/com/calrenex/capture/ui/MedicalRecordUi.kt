/*
 * Shows a patient's medical records and lets the user attach new ones from files or the camera,
 * either as a full-screen list with deletion or as a selectable list inside another screen.
 * MedicalRecordsDialog keeps the record list in state and hosts MedicalRecordPickerSection in
 * delete mode. The section sends picked or photographed URIs through MedicalRecordService one at a
 * time, then reloads the list from MedicalRecordStore and hands it back through onRecordsChanged.
 * The caller owns the records list and the selected ids; the section itself keeps only the upload,
 * camera and delete-confirmation state.
 */
package com.calrenex.capture.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.calrenex.capture.data.LocalMedicalRecord
import com.calrenex.capture.data.MedicalRecordService
import com.calrenex.capture.data.MedicalRecordStore
import com.calrenex.capture.data.UserProfile
import java.io.File
import kotlinx.coroutines.launch

/**
 * RecordAccent marks selected rows and tints the row icon, RecordBorder outlines unselected rows,
 * and RecordMuted colours secondary text.
 */
private val RecordAccent = Color(0xFF2E7569)
private val RecordMuted = Color(0xFF64766F)
private val RecordBorder = Color(0xFFD5E2DD)

/**
 * Each pair holds the type value passed to MedicalRecordService.upload and the label shown on its
 * chip.
 */
private val RECORD_TYPE_OPTIONS = listOf(
    "paper" to "纸质病例",
    "hospital_export" to "医院导出",
    "other" to "其他资料"
)

@Composable
fun MedicalRecordsDialog(profile: UserProfile, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the store is read once when the dialog first composes; after that
    // the list changes only through onRecordsChanged.
    val records = remember { mutableStateOf(MedicalRecordStore.list(context, profile.id)) }
    // With usePlatformDefaultWidth off, the dialog is not held to the platform's default width, so
    // the fillMaxSize Surface can cover the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("病例资料", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                // Delete mode turns off row clicks and checkboxes, so the empty selection and
                // no-op onToggle are never used.
                MedicalRecordPickerSection(
                    profile = profile,
                    records = records.value,
                    selectedIds = emptySet(),
                    onToggle = {},
                    onRecordsChanged = { records.value = it },
                    showDelete = true
                )
            }
        }
    }
}

@Composable
fun MedicalRecordPickerSection(
    profile: UserProfile,
    records: List<LocalMedicalRecord>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onRecordsChanged: (List<LocalMedicalRecord>) -> Unit,
    modifier: Modifier = Modifier,
    showDelete: Boolean = false,
    onSelectUploaded: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions so every upload and delete in this section goes through the same
    // service instance.
    val service = remember { MedicalRecordService(context) }
    val selectedType = remember { mutableStateOf("paper") }
    // Consent starts checked, and its current value is sent with every upload.
    val authorized = remember { mutableStateOf(true) }
    val uploading = remember { mutableStateOf(false) }
    val uploadMessage = remember { mutableStateOf<String?>(null) }
    // TakePicture reports only a Boolean, so the target URI is kept here for the result callback
    // to read.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    // A non-null value opens the confirmation dialog at the end of this composable.
    val pendingDelete = remember { mutableStateOf<LocalMedicalRecord?>(null) }

    fun upload(uris: List<Uri>) {
        // The guard drops empty selections, such as a cancelled file picker returning an empty
        // list, and any request made while an upload is still running.
        if (uris.isEmpty() || uploading.value) return
        scope.launch {
            uploading.value = true
            uploadMessage.value = "正在上传并识别病例资料，请稍候…"
            var successes = 0
            val errors = mutableListOf<String>()
            // Files upload one after another. A failure is recorded and the loop moves on, and
            // each success reports its remoteId to onSelectUploaded straight away.
            uris.forEach { uri ->
                runCatching {
                    service.upload(uri, profile, selectedType.value, authorized.value)
                }.onSuccess {
                    successes++
                    onSelectUploaded(it.remoteId)
                }.onFailure {
                    errors.add(it.message ?: "上传失败")
                }
            }
            // The list is reloaded from the store once, after the whole batch, not after each
            // file.
            onRecordsChanged(MedicalRecordStore.list(context, profile.id))
            uploading.value = false
            // Example: with 3 files where 1 throws, successes is 2 and errors has 1 entry, so the
            // partial-result message shows both counts and the first error; with no successes only
            // the first error is shown.
            uploadMessage.value = if (errors.isEmpty()) {
                "已上传并识别 ${successes} 份病例资料。"
            } else if (successes == 0) {
                "上传失败：${errors.first()}"
            } else {
                "已上传 ${successes} 份，另有 ${errors.size} 份失败：${errors.first()}"
            }
        }
    }

    // The MIME filter is set at launch time; the callback passes the chosen URIs straight into
    // upload.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { upload(it) }
    // The pending URI is cleared before the check, so a cancelled or failed capture does not leave
    // a stale URI behind. Only a successful shot is uploaded.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (success && uri != null) upload(listOf(uri))
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text("病例资料（可选）", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "可上传近期纸质病历照片、医院导出的图片或 PDF。识别结果会与舌象、个人档案和健康问询一起分析。",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            RECORD_TYPE_OPTIONS.forEach { (value, label) ->
                FilterChip(
                    selected = selectedType.value == value,
                    onClick = { selectedType.value = value },
                    label = { Text(label, fontSize = 12.sp) }
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Checkbox(checked = authorized.value, onCheckedChange = { authorized.value = it })
            Text(
                "允许将本次病例用于后续模型评估与改进；原件仍会保存以完成识别和复核。请勿上传无关他人资料。",
                fontSize = 12.sp,
                color = RecordMuted, modifier = Modifier.weight(1f)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { filePicker.launch(arrayOf("image/*", "application/pdf")) },
                enabled = !uploading.value, modifier = Modifier.weight(1f)
            ) { Text("选择文件") }
            // Each photo gets its own timestamped file in cacheDir. FileProvider.getUriForFile
            // needs a provider registered under that authority that covers the cache path; without
            // one it throws.
            OutlinedButton(
                onClick = {
                    val photo = File(context.cacheDir, "medical-record-photo-${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", photo
                    )
                    pendingCameraUri.value = uri
                    cameraLauncher.launch(uri)
                },
                enabled = !uploading.value, modifier = Modifier.weight(1f)
            ) { Text("拍照上传") }
        }
        // While a batch runs, the progress text appears beside a spinner. Afterwards the result
        // message stays until the next upload or delete replaces it.
        if (uploading.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(uploadMessage.value.orEmpty(), fontSize = 12.sp, color = RecordMuted)
            }
        } else {
            uploadMessage.value?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary) }
        }

        // The five-record limit is shown only when there are rows to select.
        if (records.isEmpty()) {
            Text("尚未添加病例资料。", fontSize = 12.sp, color = RecordMuted)
        } else {
            Text(
                "最多同时选择 5 份病例资料。",
                fontSize = 11.sp,
                color = RecordMuted
            )
            records.forEach { record ->
                val selected = selectedIds.contains(record.remoteId)
                // A row is locked only when it is not selected and five are already chosen.
                // Example: with 5 selected ids, the unselected rows cannot be clicked or ticked,
                // but the selected ones can still be unticked, which lets the user swap choices.
                val maxSelected = !selected && selectedIds.size >= 5
                // In picker mode the whole row toggles selection, with the same limit as the
                // checkbox; selected rows are filled and bordered in the accent colour.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !showDelete && !maxSelected) { onToggle(record.remoteId) },
                    shape = RoundedCornerShape(9.dp),
                    color = if (selected) Color(0xFFEDF6F2) else Color(0xFFFBFCFB),
                    border = BorderStroke(1.dp, if (selected) RecordAccent else RecordBorder)
                ) {
                    Row(Modifier.padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.Top) {
                        if (!showDelete) {
                            // The check is repeated here because the Checkbox takes input on its
                            // own, apart from the row's clickable.
                            Checkbox(checked = selected, onCheckedChange = { if (!maxSelected || selected) onToggle(record.remoteId) })
                        } else {
                            Icon(Icons.Filled.Description, null, Modifier.padding(top = 3.dp, end = 8.dp), tint = RecordAccent)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(
                                record.originalName,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                "${record.typeLabel} · ${record.statusLabel}",
                                fontSize = 11.sp,
                                color = RecordMuted
                            )
                            // A blank summary is left out rather than shown as an empty line.
                            if (record.summary.isNotBlank()) {
                                Text(
                                    record.summary,
                                    fontSize = 12.sp,
                                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 3.dp)
                                )
                            }
                        }
                        if (showDelete) {
                            // Tapping delete only stages the record; nothing is removed until the
                            // dialog's confirm button is pressed.
                            IconButton(onClick = { pendingDelete.value = record }) {
                                Icon(Icons.Filled.Delete, contentDescription = "删除")
                            }
                        }
                    }
                }
            }
        }
    }

    // The pending record is cleared before the delete coroutine starts, so the dialog closes at
    // once and cannot send a second delete for the same record.
    pendingDelete.value?.let { record ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除病例资料？") },
            text = { Text("将从服务器和本机列表中删除“${record.originalName}”。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    scope.launch {
                        // A failed delete leaves the store, and so the rows, unchanged and reports
                        // it through uploadMessage.
                        deleteMedicalRecord(onRecordsChanged, context, profile, service, record, uploadMessage)
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } }
        )
    }
}
