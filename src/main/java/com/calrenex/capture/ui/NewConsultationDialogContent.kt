/*
 * Shows a full-screen form where the user picks one doctor, writes a message and ticks any of the
 * local captures, then passes those choices to the caller through onSubmit. All form state lives
 * in remembered locals, so it survives recomposition but resets when the dialog leaves
 * composition. The local submit() validates the form, sets busy and hands over a callback that the
 * caller must invoke to clear busy and either show or clear an error. While busy is true, the back
 * press, outside click, close icon, cancel button and submit button are all disabled.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.calrenex.capture.data.DoctorSummary
import com.calrenex.capture.data.LocalCapture

import java.time.Instant

/**
 * onSubmit receives the selected doctor id, the trimmed message and the chosen captures. Its last
 * argument must be called once the request finishes: pass null on success or a message to display.
 */
@Composable
fun NewConsultationDialog(
    doctors: List<DoctorSummary>,
    records: List<LocalCapture>,
    onDismiss: () -> Unit,
    onSubmit: (doctorId: String, message: String, captures: List<LocalCapture>, onError: (String?) -> Unit) -> Unit
) {
    // Defaults to the first doctor's id, or to an empty id when the list is empty, which submit()
    // then rejects as blank. Because remember has no key, a later change to doctors does not reset
    // this choice.
    var selectedDoctorId by remember { mutableStateOf(doctors.firstOrNull()?.id.orEmpty()) }
    var message by remember { mutableStateOf("") }
    // Captures are keyed by the image file's absolute path. Two records with the same path are
    // therefore selected and deselected together.
    var selectedCaptureKeys by remember { mutableStateOf(emptySet<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // This flag stays true from a submit until the caller invokes the error callback. If the
    // caller never invokes it, the dialog stays locked.
    var busy by remember { mutableStateOf(false) }

    // Validation runs in order, and the first failing check sets the error and stops, so only one
    // message shows at a time.
    fun submit() {
        error = null
        if (selectedDoctorId.isBlank()) { error = "请选择医生"; return }
        // Only the trimmed text is measured. For example, " a " trims to "a" with length 1 and is
        // rejected, while "ab" passes.
        if (message.trim().length < 2) { error = "请填写问诊留言"; return }
        busy = true
        // The result follows the order of records, not the order in which the user ticked the
        // boxes.
        val chosen = records.filter { it.imageFile.absolutePath in selectedCaptureKeys }
        onSubmit(selectedDoctorId, message.trim(), chosen) { err ->
            busy = false
            // A null value here clears any earlier message, so a successful callback leaves no
            // error visible.
            error = err
        }
    }

    // Back presses go through onDismissRequest, which is ignored while busy, so an in-flight
    // submit cannot be abandoned that way.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnClickOutside = !busy,
            usePlatformDefaultWidth = false
        )
    ) {
        // usePlatformDefaultWidth = false lets this Surface fill the whole window instead of the
        // platform's default dialog width.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(20.dp),
            ) {
                // 固定顶部栏：标题与关闭按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "发起问诊",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    IconButton(onClick = onDismiss, enabled = !busy) {
                        Icon(Icons.Rounded.Close, contentDescription = "关闭")
                    }
                }

                // weight(1f) gives this column the space left between the fixed top bar and the
                // fixed buttons. Only this middle part scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("选择医生", fontWeight = FontWeight.SemiBold)
                    if (doctors.isEmpty()) {
                        Text(
                            "暂无可选医生，请联系管理员在 Web 后台创建医生账号。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Each chip writes its own id into selectedDoctorId, so at most one doctor is
                    // selected at a time.
                    doctors.forEach { doctor ->
                        FilterChip(
                            selected = selectedDoctorId == doctor.id,
                            onClick = { selectedDoctorId = doctor.id },
                            label = {
                                Column(Modifier.padding(vertical = 4.dp)) {
                                    Text(doctor.displayName, fontWeight = FontWeight.SemiBold)
                                    // Blank parts are dropped before joining, so a doctor with
                                    // only a hospital shows that hospital with no separator.
                                    Text(
                                        listOf(doctor.title, doctor.hospital).filter { it.isNotBlank() }.joinToString(" · "),
                                        maxLines = 1
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 8,
                        minLines = 4,
                        label = { Text("问诊留言") },
                        placeholder = { Text("请描述想咨询的问题，例如：最近睡眠差、想调整祛湿方案。") }
                    )
                    Text("附上舌象照片（可选）", fontWeight = FontWeight.SemiBold)
                    if (records.isEmpty()) {
                        Text(
                            "本机暂无舌象照片。可先去“看舌”拍摄，再回来问诊。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                    records.forEach { capture ->
                        val key = capture.imageFile.absolutePath
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping anywhere on the row toggles membership. A new
                                    // immutable set is assigned each time, which is what triggers
                                    // recomposition.
                                    selectedCaptureKeys = if (key in selectedCaptureKeys) selectedCaptureKeys - key else selectedCaptureKeys + key
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox sets membership from the checked value it receives, so
                            // it stays consistent with the row's own toggle.
                            Checkbox(
                                checked = key in selectedCaptureKeys,
                                onCheckedChange = { checked ->
                                    selectedCaptureKeys = if (checked) selectedCaptureKeys + key else selectedCaptureKeys - key
                                }
                            )
                            // java.io.File.lastModified returns 0 when the file is missing, so
                            // such a capture is labelled with the epoch instant. The ISO-8601
                            // string from Instant is passed to formatConsultationTime.
                            Text(
                                formatConsultationTime(Instant.ofEpochMilli(capture.imageFile.lastModified()).toString()),
                                fontSize = 13.sp
                            )
                        }
                    }
                    if (error != null) {
                        // orEmpty() is needed because a delegated local var cannot be smart-cast
                        // after the null check.
                        Text(error.orEmpty(), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                    Text(
                        "医生将看到你的个人档案、完整健康资料、病例资料、历史分析和所选舌象报告；仅分配给所选医生。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }

                Spacer(Modifier.height(12.dp))

                // 固定底部操作按钮
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The cancel button and close icon call onDismiss directly, so their enabled
                    // flags are the only guard against dismissing during a submit.
                    OutlinedButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text("取消")
                    }
                    Button(
                        onClick = { submit() },
                        enabled = !busy,
                        modifier = Modifier.weight(1f)
                    ) {
                        if (busy) {
                            // The spinner appears inside the disabled button next to the
                            // submitting label. It gives feedback for as long as busy stays true.
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 8.dp).height(16.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        Text(if (busy) "提交中…" else "发送问诊")
                    }
                }
            }
        }
    }
}
