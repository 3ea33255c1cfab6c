/*
 * Shows a doctor's workspace: a scrolling inbox of consultations assigned to the logged-in doctor,
 * and a full-screen dialog with one consultation's details. DoctorWorkspaceScreen holds the inbox
 * state and fetches it through TongueApiClient on the IO dispatcher, using the stored session's
 * token. It fetches in a polling loop and again on manual refresh, then passes plain values down
 * to stateless composables such as InboxHeader and DoctorInboxCard. Tapping a card stores its id,
 * which opens DoctorConsultationDialog; that dialog loads the detail itself and hoists its
 * selection, reply and AI state into value/callback pairs. DoctorDetailContent renders the detail
 * sections and downloads the selected tongue image whenever the selection or token changes.
 */
package com.calrenex.capture.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.DoctorAnalysisHistory
import com.calrenex.capture.data.DoctorConsultationDetail
import com.calrenex.capture.data.DoctorConsultationHistory
import com.calrenex.capture.data.DoctorInboxItem
import com.calrenex.capture.data.DoctorMedicalRecord
import com.calrenex.capture.data.formatHealthObservationTime
import com.calrenex.capture.data.ParsedTongueAnalysis
import com.calrenex.capture.data.TongueApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every piece of state here is held with remember, so it survives recomposition but resets when
 * the screen leaves composition. onLogout is invoked only after the stored account has been
 * cleared.
 */
@Composable
fun DoctorWorkspaceScreen(
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val accountStore = remember { AccountStore(context) }
    val appPreferences = remember { AppPreferences(context) }
    // The base URL is read once, on first composition, so a preference change is not picked up
    // until the screen is composed again.
    val apiClient = remember { TongueApiClient(appPreferences.apiBaseUrl) }
    val scope = rememberCoroutineScope()
    // The session is read once; later changes to the stored account are not observed by this
    // screen.
    val session = remember { accountStore.session() }
    var inbox by remember { mutableStateOf<List<DoctorInboxItem>>(emptyList()) }
    // The count comes from the server and is kept separate from inbox.size, so the header can show
    // pending and total figures independently.
    var pendingCount by remember { mutableStateOf(0) }
    // Starts true so the first frame shows the loading row rather than the empty-inbox message.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A non-null id is what opens the consultation dialog below; clearing it closes the dialog.
    var selectedConsultationId by remember { mutableStateOf<String?>(null) }

    // With no session this returns before touching any state, so isLoading keeps whatever value
    // it had.
    suspend fun refreshInbox() {
        val token = session?.accessToken ?: return
        // runCatching turns any exception from the network call into the failure branch, so one
        // bad poll never escapes and ends the polling loop. withContext moves the blocking call
        // off the main thread, and the state writes afterwards run back on the caller's
        // dispatcher.
        runCatching { withContext(Dispatchers.IO) { apiClient.doctorInbox(token) } }
            .onSuccess { (items, pending) ->
                inbox = items
                // A failed call leaves the previous inbox and pending count in place and only sets
                // the error; a later success clears the error.
                pendingCount = pending
                errorMessage = null
            }
            .onFailure { throwable ->
                errorMessage = throwable.message ?: "问诊列表读取失败"
            }
        // Cleared on both outcomes, so the spinner and the disabled refresh button never outlive a
        // finished attempt.
        isLoading = false
    }

    // Poll the inbox every 20 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once and is not restarted by recomposition.
        // The loop ends only when the coroutine is cancelled as the screen leaves composition, and
        // the delay is where that cancellation takes effect.
        while (true) {
            refreshInbox()
            // The wait counts from the end of each refresh, so a call that takes 3 s gives about
            // 23 s between the starts of two polls.
            delay(20_000)
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            InboxHeader(
                onRefresh = {
                    scope.launch {
                        // Set before the call so the header disables the refresh button at once,
                        // which keeps repeated taps from stacking manual refreshes.
                        isLoading = true
                        refreshInbox()
                    }
                },
                onLogout = {
                    accountStore.clear()
                    onLogout()
                },
                userName = session?.userName ?: "医生",
                pendingCount = pendingCount,
                consultationCount = inbox.size,
                isLoading = isLoading,
                errorMessage = errorMessage
            )
        }
        item { InboxTitleRow() }

        // The banner appears above the list while the cards from the last successful load stay
        // visible below it.
        errorMessage?.let { message ->
            item { ErrorBanner(message = message) }
        }

        // Loading wins over empty, so the first fetch shows a spinner, not "no consultations".
        // During a manual refresh the old cards still render below the spinner.
        if (isLoading) {
            item { InboxLoadingRow() }
        } else if (inbox.isEmpty()) {
            item { InboxEmptyRow() }
        }

        // Keying by id lets LazyColumn keep each card's identity when a poll reorders the list;
        // ids must be unique within the list, because LazyColumn rejects duplicate keys.
        items(inbox, key = { it.id }) { item ->
            DoctorInboxCard(
                item = item,
                onOpen = { selectedConsultationId = item.id }
            )
        }
    }

    // The dialog is composed beside the list, not inside it. A successful reply closes it and
    // refreshes at once instead of waiting for the next poll.
    selectedConsultationId?.let { consultationId ->
        DoctorConsultationDialog(
            consultationId = consultationId,
            onDismiss = { selectedConsultationId = null },
            onReplied = {
                selectedConsultationId = null
                scope.launch { refreshInbox() }
            }
        )
    }
}

/**
 * The whole card is clickable. The top row holds the name, an optional unread pill and the reply
 * status; below it come the profile, the question and a time/capture-count footer.
 */
@Composable
private fun DoctorInboxCard(item: DoctorInboxItem, onOpen: () -> Unit) {
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(10.dp),
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = item.patientName,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (item.unread) {
                        Spacer(modifier = Modifier.width(7.dp))
                        Surface(shape = RoundedCornerShape(99.dp), color = MaterialTheme.colorScheme.error) {
                            UnreadLabel()
                        }
                    }
                }
                // Only the exact value "answered" counts as replied; every other status, unknown
                // ones included, is shown as pending in the tertiary colour.
                val statusColor = if (item.status == "answered") {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.tertiary
                }
                Text(
                    text = if (item.status == "answered") "已回复" else "待回复",
                    color = statusColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Null and blank parts are dropped before joining. For example, sex "女", age 34 and a
            // blank phone give "女 · 34 岁". Sex is shown as received here, unlike the detail view,
            // which maps it through sexLabel.
            val profileLine = listOf(
                item.patientSex,
                item.patientAge?.let { "$it 岁" },
                item.patientPhone
            ).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                profileLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )

            if (item.question.isNotBlank()) {
                Text(
                    text = item.question,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }

            // The count is shown even when it is zero.
            Text(
                "${formatConsultationTime(item.createdAt)} · 舌象 ${item.tongueCaptureCount} 张",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Owns all state for one consultation, loads its detail and forwards every value with a matching
 * setter to DoctorConsultationDialogContent. It also layers the AI result dialog on top.
 */
@Composable
private fun DoctorConsultationDialog(
    consultationId: String,
    onDismiss: () -> Unit,
    onReplied: () -> Unit
) {
    val context = LocalContext.current
    val accountStore = remember { AccountStore(context) }
    val appPreferences = remember { AppPreferences(context) }
    val apiClient = remember { TongueApiClient(appPreferences.apiBaseUrl) }
    // Read once when the dialog is first composed and reused for the detail load and for
    // everything passed down.
    val accessToken = remember { accountStore.session()?.accessToken.orEmpty() }
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<DoctorConsultationDetail?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var replyText by remember { mutableStateOf("") }
    // An empty string stands for "no capture selected"; DoctorDetailContent checks isBlank on it
    // to skip the image download and disable the AI button.
    var selectedCaptureId by remember { mutableStateOf("") }
    var aiResult by remember { mutableStateOf<ParsedTongueAnalysis?>(null) }
    var isAiLoading by remember { mutableStateOf(false) }
    var isReplying by remember { mutableStateOf(false) }

    // Re-runs if consultationId changes, cancelling any load in flight. On success it selects the
    // first capture, or none if there are no captures, and pre-fills the reply with the existing
    // advice so an answered consultation starts from its current reply. On failure detail stays
    // null.
    LaunchedEffect(consultationId) {
        runCatching { withContext(Dispatchers.IO) { apiClient.doctorConsultationDetail(accessToken, consultationId) } }
            .onSuccess {
                detail = it
                selectedCaptureId = it.captures.firstOrNull()?.id.orEmpty()
                replyText = it.doctorAdvice
            }
            .onFailure { errorMessage = it.message ?: "问诊详情读取失败" }
        // Cleared whether the load succeeded or failed.
        isLoading = false
    }

    // Back presses and outside taps are ignored while a reply is being sent, so the dialog cannot
    // be dismissed mid-send. The properties make it full width and let it draw under the system
    // bars.
    Dialog(
        onDismissRequest = { if (!isReplying) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        DoctorConsultationDialogContent(
            accessToken = accessToken,
            apiClient = apiClient,
            scope = scope,
            consultationId = consultationId,
            onDismiss = onDismiss,
            detail = detail,
            isReplying = isReplying,
            onReplyingChange = { isReplying = it },
            isLoading = isLoading,
            errorMessage = errorMessage,
            onErrorMessageChange = { errorMessage = it },
            selectedCaptureId = selectedCaptureId,
            onSelectCapture = { selectedCaptureId = it },
            isAiLoading = isAiLoading,
            onAiLoadingChange = { isAiLoading = it },
            aiResult = aiResult,
            onAiResult = { aiResult = it },
            replyText = replyText,
            onReplyTextChange = { replyText = it },
            context = context,
            onReplied = onReplied
        )
    }

    // Shown over the consultation dialog; dismissing it clears only aiResult and leaves the
    // consultation open.
    aiResult?.let { result ->
        AnalysisResultDialog(result, onDismiss = { aiResult = null })
    }
}

/**
 * Apart from the scroll position and the downloaded image, everything shown comes from parameters,
 * and selection changes and AI requests go back through callbacks. FlowRow requires the
 * experimental-layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DoctorDetailContent(
    detail: DoctorConsultationDetail,
    token: String,
    api: TongueApiClient,
    selectedCaptureId: String,
    onSelectCapture: (String) -> Unit,
    aiBusy: Boolean,
    onAiAssist: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null when nothing is selected or the id matches no capture; in either case the analysis text
    // falls back to the "no analysis" message.
    val selectedCapture = detail.captures.firstOrNull { it.id == selectedCaptureId }
    // The producer restarts whenever selectedCaptureId or token changes, cancelling a download in
    // progress. The state itself is not reset, so the previous bitmap stays on screen until the
    // new result is assigned.
    val image by produceState<Bitmap?>(
        initialValue = null,
        selectedCaptureId,
        token
    ) {
        // A blank selection yields no image without calling the server.
        value = if (selectedCaptureId.isBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                downloadDoctorCaptureBitmap(api, token, selectedCaptureId)
            }
        }
    }

    // The whole detail scrolls as one column, and the caller's modifier is applied before the
    // scroll.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The age segment is left out entirely when ageYears is null. For example, female
                // aged 34 gives "name · 女 · 34 岁", and with no age it gives "name · 女".
                Text(
                    "${detail.patient.name} · ${sexLabel(detail.patient.sex)}${detail.patient.ageYears?.let { " · $it 岁" }.orEmpty()}",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Missing or blank fields are skipped. For example, with a blank phone, a region,
                // a height and no weight, only the region and the height line are joined with " ·
                // ".
                Text(
                    listOf(
                        detail.patient.phone,
                        detail.patient.region,
                        detail.patient.heightCm?.let { "身高 ${it}cm" },
                        detail.patient.weightKg?.let { "体重 ${it}kg" }
                    ).filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                if (detail.patient.notes.isNotBlank()) {
                    Text(
                        "档案补充：${detail.patient.notes}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }

        if (detail.question.isNotBlank()) {
            DoctorSection("患者留言") {
                Text(detail.question)
            }
        }

        if (detail.questionnaire.isNotEmpty()) {
            DoctorSection("健康问询") {
                // Each entry is destructured into a question and an answer, and the entries are
                // shown in the order the collection yields them.
                detail.questionnaire.forEach { (key, value) ->
                    DoctorValueRow(key, value)
                }
            }
        }

        if (detail.observations.isNotEmpty()) {
            DoctorSection("家庭检测数据") {
                // The reading and its unit are concatenated with no space between them; blank
                // parts, such as an empty source, are dropped from the joined line.
                detail.observations.forEach { observation ->
                    DoctorValueRow(
                        label = modalityLabel(observation.modality),
                        value = listOf(
                            "${observation.values}${observation.unit}",
                            observation.source,
                            formatHealthObservationTime(observation.observedAt)
                        ).filter { it.isNotBlank() }.joinToString(" · ")
                    )
                }
            }
        }

        if (detail.archive.medicalRecords.isNotEmpty()) {
            DoctorSection("历史病例资料") {
                // Each record shows a title line, with a generic label when the file name is
                // blank, followed by its summary or a note to consult the original.
                detail.archive.medicalRecords.forEach { record: DoctorMedicalRecord ->
                    Text(
                        "${record.originalName.ifBlank { "病例资料" }} · ${formatHealthObservationTime(record.createdAt)}",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        record.summary.ifBlank { "尚未提取出文字摘要，请以原件为准。" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }

        if (detail.archive.analysisHistory.isNotEmpty()) {
            DoctorSection("历史舌象分析") {
                detail.archive.analysisHistory.forEach { item: DoctorAnalysisHistory ->
                    Text(
                        "${formatHealthObservationTime(item.createdAt)} · ${item.modelName.ifBlank { "模型未标注" }}",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (item.diagnoses.isNotBlank()) {
                        Text("候选证型：${item.diagnoses}", fontSize = 13.sp)
                    }
                    if (item.summary.isNotBlank()) {
                        Text(
                            item.summary,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        if (detail.archive.consultationHistory.isNotEmpty()) {
            DoctorSection("既往问诊") {
                detail.archive.consultationHistory.forEach { item: DoctorConsultationHistory ->
                    Text(
                        formatHealthObservationTime(item.createdAt),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (item.question.isNotBlank()) {
                        Text("用户：${item.question}", fontSize = 13.sp)
                    }
                    if (item.doctorAdvice.isNotBlank()) {
                        Text(
                            "医生：${item.doctorAdvice}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // Always shown, so the doctor sees an explicit message when the consultation has no
        // photos.
        DoctorSection("舌象与已有分析") {
            if (detail.captures.isEmpty()) {
                Text("该问诊没有附舌象照片。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A capture with a blank angle is labelled by its 1-based position, so the
                    // third such capture reads "舌象3".
                    detail.captures.forEachIndexed { index, capture ->
                        FilterChip(
                            selected = capture.id == selectedCaptureId,
                            onClick = { onSelectCapture(capture.id) },
                            label = { Text(capture.angle.ifBlank { "舌象${index + 1}" }) }
                        )
                    }
                }
                // Nothing is drawn while the bitmap is null. When it is present it is fitted
                // inside a full-width 4:3 box, so other shapes are letterboxed.
                image?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "患者舌象",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(4f / 3f),
                        contentScale = ContentScale.Fit
                    )
                }
                // The analysis shown belongs to the selected capture. Its diagnoses are joined
                // with "；" and followed by the summary on a new line, with blank parts omitted.
                val analysis = selectedCapture?.latestAnalysis
                if (analysis != null) {
                    Text(
                        listOf(analysis.diagnoses.joinToString("；"), analysis.summary)
                            .filter { it.isNotBlank() }
                            .joinToString("\n"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                } else {
                    Text(
                        "所选舌象还没有智能分析记录。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // Disabled while an AI request is running or no capture is selected; the caller
                // decides what a click does.
                OutlinedButton(
                    onClick = onAiAssist,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !aiBusy && selectedCaptureId.isNotBlank()
                ) {
                    AiAssistButtonLabel(isLoading = aiBusy)
                }
                Text(
                    "AI 会结合所选舌象、患者档案、健康问询和家庭检测数据生成草稿；必须由医生核对后发送。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * A titled card with a content slot; the children are stacked 7 dp apart under the title.
 */
@Composable
private fun DoctorSection(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/**
 * The label takes 28% of the row width and the value 72%, so long values wrap within their own
 * column.
 */
@Composable
private fun DoctorValueRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            "$label：",
            modifier = Modifier.weight(0.28f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            value,
            modifier = Modifier.weight(0.72f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

/**
 * Maps known measurement codes to display names; any other code is shown as received.
 */
private fun modalityLabel(value: String): String {
    return when (value) {
        "blood_pressure" -> "血压"
        "blood_oxygen" -> "血氧"
        "blood_glucose" -> "血糖"
        "blood_uric_acid" -> "尿酸"
        "hemoglobin" -> "血红蛋白"
        "body_temperature" -> "体温"
        "heart_rate" -> "心率"
        else -> value
    }
}

/**
 * Anything other than "male" or "female", an empty value included, shows as not filled.
 */
private fun sexLabel(value: String): String = when (value) {
    "male" -> "男"
    "female" -> "女"
    else -> "性别未填"
}

/**
 * The header and closing disclaimer are always present, and the middle lines appear only for
 * non-empty parts. For example, two diagnoses with an empty summary and no suggestions give three
 * lines. The last part uses append, so the text has no trailing newline.
 */
internal fun formatTongueAnalysisAsReply(analysis: ParsedTongueAnalysis): String = buildString {
    appendLine("【AI 辅助分析草稿，需医生核对】")
    if (analysis.diagnoses.isNotEmpty()) {
        appendLine("候选诊断：${analysis.diagnoses.joinToString("；")}")
    }
    if (analysis.summary.isNotBlank()) appendLine("分析摘要：${analysis.summary}")
    if (analysis.careSuggestions.isNotEmpty()) {
        appendLine("一般建议：${analysis.careSuggestions.joinToString("；")}")
    }
    append("以上内容需结合四诊信息复核，不能直接作为处方。")
}

/**
 * Stateless header. Refresh is disabled while loading, and logout stays enabled at all times.
 */
@Composable
private fun InboxHeader(
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    userName: String,
    pendingCount: Int,
    consultationCount: Int,
    isLoading: Boolean,
    errorMessage: String?
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("医生工作台", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        // The line turns red while the latest refresh has failed.
        Text(
            "$userName · 待回复 $pendingCount 条 · 共 $consultationCount 条",
            color = if (errorMessage == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            fontSize = 13.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onRefresh, enabled = !isLoading) { Text("刷新") }
            OutlinedButton(onClick = onLogout) { Text("退出登录") }
        }
    }
}

@Composable
private fun InboxTitleRow() {
    Text("患者问诊", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * A small fixed-size spinner with a label, shown only while the inbox is loading.
 */
@Composable
private fun InboxLoadingRow() {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Text("正在读取问诊…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

@Composable
private fun InboxEmptyRow() {
    Text("暂无分配给你的问诊。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/**
 * Drawn on the error-coloured pill in DoctorInboxCard, so it uses onError for contrast.
 */
@Composable
private fun UnreadLabel() {
    Text(
        "未读",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onError,
        fontSize = 10.sp
    )
}
