/*
 * Shows a doctor a full-screen view of one consultation, with an AI-drafted reply and a form to
 * send it, all driven by state that the caller hoists. DoctorConsultationDialogContent wraps each
 * hoisted value in a remembered Relay, so DoctorConsultationDialogBody can read and write ordinary
 * MutableState while every write is forwarded to the caller's callback. The body shows a spinner,
 * an error message or the detail view. Its AI and send actions each launch a coroutine on the
 * given scope, call TongueApiClient on Dispatchers.IO, and report busy flags, errors and reply
 * text back through the relays. The detail and loading states get no callback, and the body only
 * reads them.
 */
package com.calrenex.capture.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.DoctorConsultationDetail
import com.calrenex.capture.data.ParsedTongueAnalysis
import com.calrenex.capture.data.TongueApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the composable function type, so a caller can run the whole screen as body(). Every
 * field ending in State is a Relay from relay(), so a write here reaches the caller's callback.
 */
private class DoctorConsultationDialogBody(
    private val token: String,
    private val api: TongueApiClient,
    private val scope: CoroutineScope,
    private val consultationId: String,
    private val onDismiss: () -> Unit,
    private val detailState: MutableState<DoctorConsultationDetail?>,
    private val replyBusyState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val selectedCaptureIdState: MutableState<String>,
    private val aiBusyState: MutableState<Boolean>,
    private val aiResultState: MutableState<ParsedTongueAnalysis?>,
    private val replyState: MutableState<String>,
    private val context: Context,
    private val onReplied: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The status-bar and navigation-bar paddings keep the content clear of the system bars,
        // because the Surface fills the whole screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("问诊详情", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                    // The subtitle is shown only once a detail is loaded, so the header shows just
                    // the title while loading or after a failure.
                    detailState.value?.let {
                        Text(
                            "${it.patient.name} · ${formatConsultationTime(it.createdAt)}",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Close is disabled while a reply is sending, so the screen cannot be dismissed in
                // the middle of a send.
                IconButton(onClick = onDismiss, enabled = !replyBusyState.value) { Text("×") }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Order matters here: loading wins even when a detail is already present. With no
            // detail, the error text or a fallback is shown. Only a loaded detail reaches the
            // form, so a failed load never shows the reply controls.
            when {
                loadingState.value -> Row(
                    modifier = Modifier.fillMaxWidth().padding(30.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) { CircularProgressIndicator() }
                detailState.value == null -> Text(errorState.value ?: "问诊详情不可用", color = MaterialTheme.colorScheme.error)
                else -> {
                    // The !! relies on the null branch above. The remembered lambdas below still
                    // see current values because each Relay object is itself remembered and stays
                    // the same across recompositions.
                    DoctorDetailContent(
                        detail = detailState.value!!,
                        token = token,
                        api = api,
                        selectedCaptureId = selectedCaptureIdState.value,
                        onSelectCapture = remember { { captureId: String -> selectedCaptureIdState.value = captureId } },
                        aiBusy = aiBusyState.value,
                        onAiAssist = remember(scope, api, consultationId) {
                            {
                                // Read at click time from the relay, which holds the latest
                                // selection rather than the one captured when the lambda was
                                // built.
                                val captureId = selectedCaptureIdState.value
                                // A blank id, whether empty or whitespace, sets an error and never
                                // reaches the API.
                                if (captureId.isBlank()) {
                                    errorState.value = "请先选择一张舌象照片"
                                } else {
                                    // The busy flag is set and any old error is cleared before the
                                    // launch, so the UI changes at once rather than after the
                                    // coroutine starts.
                                    aiBusyState.value = true
                                    errorState.value = null
                                    scope.launch {
                                        runCatching {
                                            // The network call runs on the IO dispatcher. The rest
                                            // of the block resumes on the scope's own dispatcher
                                            // and writes state from there.
                                            val analysis = withContext(Dispatchers.IO) { api.doctorAiAssist(token, consultationId, captureId) }
                                            // The result is applied only if the photo now selected
                                            // matches the one sent for analysis. A late reply
                                            // for an earlier selection is dropped, so it cannot
                                            // overwrite the reply for the current photo.
                                            if (selectedCaptureIdState.value == captureId) {
                                                aiResultState.value = analysis
                                                // This replaces whatever the doctor had typed with
                                                // the formatted analysis.
                                                replyState.value = formatTongueAnalysisAsReply(analysis)
                                            }
                                        }.onFailure { error ->
                                            if (selectedCaptureIdState.value == captureId) {
                                                // A failure for a photo that is no longer selected
                                                // is dropped, in the same way as a late success.
                                                errorState.value = error.message ?: "AI 辅助生成失败"
                                            }
                                        }
                                        // Cleared after both success and failure, and also when
                                        // the result was dropped. A second click during a running
                                        // request is not blocked here, so the flag clears when the
                                        // first request ends.
                                        aiBusyState.value = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                    )

                    // A single error line serves the AI flow, the send flow and the validation
                    // checks.
                    errorState.value?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }

                    // Each keystroke goes through the relay to onReplyTextChange. The field shows
                    // the new text once the caller passes the new value back down.
                    OutlinedTextField(
                        value = replyState.value,
                        onValueChange = remember { { value: String -> replyState.value = value } },
                        label = { Text("医生回复") },
                        placeholder = { Text("填写结合问诊、舌象和体质判断的个性化回复与处理建议") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                        maxLines = 6
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            enabled = !replyBusyState.value
                        ) { Text("取消") }

                        Button(
                            onClick = remember(scope, api, consultationId, context, onReplied) {
                                {
                                    // Text is trimmed before the length check. For example, " a "
                                    // trims to "a" (length 1) and is rejected, while "ok" (length
                                    // 2) is sent.
                                    val message = replyState.value.trim()
                                    if (message.length < 2) {
                                        errorState.value = "请填写回复内容"
                                    } else {
                                        // While this is true, close, cancel and send are all
                                        // disabled, so only one send is in flight from this
                                        // screen.
                                        replyBusyState.value = true
                                        scope.launch {
                                            runCatching {
                                                withContext(Dispatchers.IO) {
                                                    api.replyToConsultation(
                                                        token,
                                                        consultationId,
                                                        message
                                                    )
                                                }
                                            }.onSuccess {
                                                // On success the busy flag is cleared and the text
                                                // emptied before the toast. onReplied runs last, so
                                                // the caller acts after the local state is reset.
                                                replyBusyState.value = false
                                                replyState.value = ""
                                                Toast.makeText(context, "回复已发送", Toast.LENGTH_SHORT).show()
                                                onReplied()
                                            }.onFailure { error ->
                                                replyBusyState.value = false
                                                // On failure the reply text is kept, so the doctor
                                                // can send it again without retyping.
                                                errorState.value = error.message ?: "发送失败"
                                            }
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !replyBusyState.value
                        ) {
                            // The small spinner replaces the label, so the button keeps roughly
                            // its size while busy.
                            if (replyBusyState.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                            } else {
                                Text("发送")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hands the caller's hoisted values and change callbacks to DoctorConsultationDialogBody, which
 * reads and writes them as MutableState.
 */
@Composable
internal fun DoctorConsultationDialogContent(
    accessToken: String,
    apiClient: TongueApiClient,
    scope: CoroutineScope,
    consultationId: String,
    onDismiss: () -> Unit,
    detail: DoctorConsultationDetail?,
    isReplying: Boolean,
    onReplyingChange: (Boolean) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onErrorMessageChange: (String?) -> Unit,
    selectedCaptureId: String,
    onSelectCapture: (String) -> Unit,
    isAiLoading: Boolean,
    onAiLoadingChange: (Boolean) -> Unit,
    aiResult: ParsedTongueAnalysis?,
    onAiResult: (ParsedTongueAnalysis?) -> Unit,
    replyText: String,
    onReplyTextChange: (String) -> Unit,
    context: Context,
    onReplied: () -> Unit
) {
    // A new body object is built on each composition. The relays are remembered per call position
    // inside this function, so the state objects the body uses stay the same between compositions.
    val body = DoctorConsultationDialogBody(
        accessToken, apiClient, scope, consultationId, onDismiss,
        relay(detail), relay(isReplying, onReplyingChange), relay(isLoading),
        relay(errorMessage, onErrorMessageChange), relay(selectedCaptureId, onSelectCapture),
        relay(isAiLoading, onAiLoadingChange), relay(aiResult, onAiResult),
        relay(replyText, onReplyTextChange), context, onReplied
    )
    // The body is invoked inside a full-screen Surface that paints the theme background behind the
    // content.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { body() }
}

/**
 * Remembered, so lambdas the body remembers keep reading the latest value; a write is seen at once
 * and passed on to the caller.
 */
private class Relay<T>(var current: T, var onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Relay is a plain class, not snapshot state. A write does not schedule recomposition by
     * itself; the screen updates when the caller changes its own state in response to onChange.
     */
    override var value: T
        get() = current
        set(next) {
            // current is updated before the callback, so a read straight after the write, even in
            // the same lambda, sees the new value.
            current = next
            onChange(next)
        }

    override fun component1(): T = value
    /**
     * The setter goes through value, so destructured writes reach onChange as well.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * Uses remember with no keys, so one Relay exists per call position for the life of the
 * composition. Each recomposition overwrites current and onChange with what the caller passed, so
 * the caller's value wins. For example, if the body writes "abc" but the caller keeps passing "",
 * the next recomposition sets current back to "". The default onChange drops writes, which suits
 * the read-only detail and loading states.
 */
@Composable
private fun <T> relay(value: T, onChange: (T) -> Unit = {}): MutableState<T> =
    remember { Relay(value, onChange) }.apply {
        current = value
        this.onChange = onChange
    }
