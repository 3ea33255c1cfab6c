/*
 * Shows a full-screen, three-step questionnaire for one capture, then saves the answers and hands
 * them back. AnalysisWizardDialog finds the capture's profile and fills its editable state from
 * that profile's saved questionnaire. The bottom bar moves the step from 0 to 2, and on the last
 * step complete() merges the edits into the saved questionnaire, stores it, and reports it through
 * onCompleted together with the chosen record ids and the loaded observations. KeywordEditor edits
 * the three symptom sets against the option lists declared here, ReadinessPanel echoes the current
 * answers, and MedicalRecordAttachmentEditor adds a selection cap for uploads.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.LocalMedicalRecord
import com.calrenex.capture.data.UserProfile
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.MedicalRecordStore
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.readMetadata
import java.time.Instant

/**
 * Options for the step-0 body editor. The initial symptoms filter and complete() also use this
 * list to tell option entries from custom ones. Removing a word from it turns saved entries of
 * that word into preserved, non-editable symptoms unless the word is in the supplement list or
 * among the saved supplement picks.
 */
val BODY_SYMPTOM_OPTIONS = listOf(
    "怕热", "发烧", "上火", "怕冷", "脚冷", "怕风", "汗出", "瘙痒", "头痛", "脑壳昏",
    "难眠", "易醒", "嗜睡", "神疲", "乏力", "耳鸣", "脖子痛", "脖子僵",
    "骨节痛", "腰痛", "眼花", "眼睛痛", "鼻塞", "喷嚏", "流鼻涕", "喉咙痛", "喉咙堵",
    "有痰", "咳嗽", "咽干", "便难", "便血", "便稀", "泻利", "肠鸣", "肚子胀", "尿多", "尿频",
    "食欲不振", "恶心", "反酸", "烧心", "打嗝", "口渴", "口苦", "嘴巴臭", "心口堵",
    "心口痛", "肚子痛", "胸闷", "气短", "烦躁", "心悸", "郁闷",
)
/**
 * Options for the exclusion editor. Negated symptoms live in their own set, and complete() never
 * merges them into symptoms.
 */
val EXCLUSION_SYMPTOM_OPTIONS = listOf("腹痛", "头痛", "便秘", "泄泻", "心悸", "水肿", "呃逆", "吐酸", "嘈杂", "咳嗽")
/**
 * Options for the current-episode editor. complete() subtracts this list from the saved symptoms,
 * so a saved symptom that matches one of these words survives only if it is still in
 * supplementalSymptoms.
 */
val SUPPLEMENT_SYMPTOM_OPTIONS = listOf("胃痛", "恶寒", "发热", "无汗", "多汗", "颈痛", "胸闷", "尿多", "尿少", "呕吐")

/**
 * Private to this file; the colors below are internal, so other code in the module can use them
 * too.
 */
private val WizardBackground = Color(0xFFFDFBF6)
internal val WizardAccent = Color(0xFFD6674F)
internal val WizardText = Color(0xFF4F3B2C)
internal val WizardMuted = Color(0xFF8A7561)
internal val ChipBorder = Color(0xFFE4D6C1)
internal val ChipSelected = Color(0xFFF7D3BC)

/**
 * The dialog never closes itself on completion: complete() calls onCompleted but not onDismiss.
 * The close icon, the top-right text button and a platform dismiss request all call onDismiss and
 * save nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalysisWizardDialog(
    record: LocalCapture,
    onDismiss: () -> Unit,
    onCompleted: (AnalysisWizardResult) -> Unit,
) {
    val context = LocalContext.current
    // Both stores are built once with the dialog's context and reused across recompositions.
    val profileStore = remember { UserProfileStore(context) }
    val healthStore = remember { HealthDataStore(context) }
    // Recomputed only when record changes: the capture's metadata names a profile id. If no stored
    // profile has that id, the active profile is used instead.
    val profile = remember(record) {
        val metadata = record.readMetadata()
        profileStore.profiles().firstOrNull { it.id == metadata.profileId } ?: profileStore.activeProfile()
    }
    // Loaded once per profile id. It seeds every editable field below and is also the base for
    // copy() in complete(), so fields this wizard never edits keep their saved values.
    val initial = remember(profile.id) { healthStore.loadQuestionnaire(profile.id) }
    // Read once per profile id and not refreshed while the dialog is open. The same list feeds
    // ReadinessPanel's count and the result.
    val observations = remember(profile.id) { healthStore.observations(profile.id) }
    // Seeded from the store. The attachment editor later replaces it through onRecordsChange, for
    // example after an upload.
    var medicalRecords by remember(profile.id) { mutableStateOf(MedicalRecordStore.list(context, profile.id)) }
    // Attachments always start empty, even when a questionnaire was saved before, and reset if the
    // profile id changes.
    var selectedRecordIds by remember(profile.id) { mutableStateOf<Set<String>>(emptySet()) }
    // Only the bottom-bar buttons change this value, and they keep it within 0..2.
    var step by remember { mutableIntStateOf(0) }
    // Example: saved symptoms {头痛, 胸闷, 夜尿} with saved supplements {胸闷} start this set as {头痛}. 胸闷
    // is a body option but is held back as a supplement pick, and 夜尿 is custom.
    var symptoms by remember {
        // Only saved entries that are body options come back as editable. Custom entries fall out
        // here but still survive saving through `preserved` in complete(). Saved supplement
        // picks, options or custom, survive only if they are still in supplementalSymptoms.
        mutableStateOf(initial.symptoms.filter { it in BODY_SYMPTOM_OPTIONS && it !in initial.supplementalSymptoms }.toSet())
    }
    // These answers and the rest below are seeded once with no key. They keep their edits while
    // the user moves between steps, because their state lives here and not in the step branches.
    var negatedSymptoms by remember { mutableStateOf(initial.negatedSymptoms) }
    var supplementalSymptoms by remember { mutableStateOf(initial.supplementalSymptoms) }
    var chiefComplaint by remember { mutableStateOf(initial.chiefComplaint) }
    var duration by remember { mutableStateOf(initial.duration) }
    var medicalHistory by remember { mutableStateOf(initial.medicalHistory) }
    var medications by remember { mutableStateOf(initial.medications) }
    var allergies by remember { mutableStateOf(initial.allergies) }
    var menstrualNotes by remember { mutableStateOf(initial.menstrualNotes) }
    var questionForDoctor by remember { mutableStateOf(initial.questionForDoctor) }

    // Builds the questionnaire from the current state, saves it, and only then reports it. Calling
    // it twice saves twice with a new completedAt each time.
    fun complete() {
        // Symptoms outside both option lists and the saved supplement picks are kept as they were
        // saved before.
        val preserved = initial.symptoms - BODY_SYMPTOM_OPTIONS.toSet() - SUPPLEMENT_SYMPTOM_OPTIONS.toSet() - initial.supplementalSymptoms
        // The final symptoms are the union of preserved, body and supplement entries, so a word
        // chosen in both editors appears once. Free text is trimmed here, not while typing.
        // completedAt is the current UTC instant in ISO-8601 form.
        val questionnaire = initial.copy(
            profileId = profile.id,
            chiefComplaint = chiefComplaint.trim(),
            duration = duration.trim(),
            symptoms = preserved + symptoms + supplementalSymptoms,
            negatedSymptoms = negatedSymptoms,
            supplementalSymptoms = supplementalSymptoms,
            medicalHistory = medicalHistory.trim(),
            medications = medications.trim(),
            allergies = allergies.trim(),
            menstrualNotes = menstrualNotes.trim(),
            questionForDoctor = questionForDoctor.trim(),
            completedAt = Instant.now().toString(),
        )
        // Saving happens before the callback, so whatever onCompleted does, the answers are
        // already stored.
        healthStore.saveQuestionnaire(questionnaire)
        // The record ids follow the set's iteration order. Observations are the list loaded when
        // the profile was resolved.
        onCompleted(AnalysisWizardResult(questionnaire, selectedRecordIds.toList(), observations))
    }

    // usePlatformDefaultWidth = false lets the Surface fill the whole window instead of the
    // platform's dialog width. decorFitsSystemWindows = false lets the content extend under the
    // system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = WizardBackground,
        ) {
            // The top bar and bottom bar stay fixed while only the content column between them
            // scrolls.
            Scaffold(
                topBar = {
                        CenterAlignedTopAppBar(
                            title = {
                                Text(
                                    "辅助之窗",
                                    fontWeight = FontWeight.SemiBold,
                                    color = Color(0xFF1F2937),
                                )
                            },
                            navigationIcon = {
                                IconButton(onClick = onDismiss) {
                                    Icon(Icons.Rounded.Close, "关闭", tint = Color(0xFF1F2937))
                                }
                            },
                            actions = {
                                TextButton(onClick = onDismiss) {
                                    // Same effect as the close icon: it dismisses without saving.
                                    Text("暂不分析", color = Color(0xFF8A786A))
                                }
                            },
                            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                                containerColor = Color(0xFFFBF8F4),
                                titleContentColor = Color(0xFF1F2937),
                            ),
                        )
                },
                bottomBar = {
                        Surface(color = Color(0xFFFBF8F4), shadowElevation = 8.dp) {
                            Column(modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp, top = 12.dp)) {
                                // Fills one third per step: step 0 shows 1/3, step 1 shows 2/3,
                                // and step 2 shows 3/3 = 1.0.
                                LinearProgressIndicator(
                                    progress = { (step + 1) / 3f },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = WizardAccent,
                                    trackColor = Color(0xFFE7DDFB),
                                )
                                Spacer(Modifier.height(14.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The back button appears only after the first step, so step
                                    // never drops below 0.
                                    if (step > 0) {
                                        OutlinedButton(
                                            onClick = { step -= 1 },
                                            shape = RoundedCornerShape(32.dp),
                                            border = BorderStroke(1.dp, Color(0xFFC3ADF7)),
                                            colors = ButtonDefaults.outlinedButtonColors(contentColor = WizardAccent),
                                            modifier = Modifier.weight(1f),
                                        ) { Text("上一步") }
                                        Spacer(Modifier.width(12.dp))
                                    }
                                    // Advances until step 2; pressing it on step 2 runs complete()
                                    // instead of moving further, so step never exceeds 2.
                                    Button(
                                        onClick = {
                                            if (step < 2) step += 1
                                            else complete()
                                        },
                                        modifier = Modifier.weight(1.4f),
                                        shape = RoundedCornerShape(32.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = WizardAccent, contentColor = Color.White),
                                    ) {
                                        // The label switches on the same condition as the click
                                        // handler, so the final label always matches the step that
                                        // saves.
                                        Text(if (step < 2) "继续" else "开始辅助分析")
                                    }
                                }
                            }
                        }
                },
            ) { padding ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp)
                            .padding(bottom = 180.dp),
                    ) {
                        // The column above scrolls as one piece, and its extra bottom padding
                        // leaves room below the last field in addition to the Scaffold's own
                        // inset.
                        Spacer(Modifier.height(18.dp))
                        // The else branch serves step 2. When step changes, the previous branch
                        // leaves composition, and any state remembered inside it, such as the text
                        // typed but not yet added in a KeywordEditor, is dropped.
                        when (step) {
                            0 -> {
                                HeroPanel(
                                    icon = Icons.Rounded.Face,
                                    title = "记录诊室现场",
                                    body = "拍摄时 App 已优先使用彩色舌象。现在确认分析所需的照片上下文。",
                                    accent = Color(0xFFD97706),
                                )
                                Spacer(Modifier.height(18.dp))
                                // Body symptoms. Custom entries added here are saved, but on the
                                // next open they are treated as preserved and no longer shown in
                                // this editor.
                                KeywordEditor(
                                    title = "体征和不适",
                                    subtitle = "可同时存在冷热、寒热、食欲、消化等多个信息。",
                                    values = symptoms,
                                    options = BODY_SYMPTOM_OPTIONS,
                                    hint = "自定义症状，如 夜尿 2 次",
                                    onChange = { symptoms = it },
                                )
                                Spacer(Modifier.height(18.dp))
                                // Current-episode symptoms. complete() stores them both as
                                // supplementalSymptoms and inside symptoms, so deselecting one
                                // here removes it from both.
                                KeywordEditor(
                                    title = "本次发作症状",
                                    subtitle = "用于验证这次照片是否捕捉到本次描述症状，不自动变成长期症状。",
                                    values = supplementalSymptoms,
                                    options = SUPPLEMENT_SYMPTOM_OPTIONS,
                                    hint = "自定义本次症状",
                                    onChange = { supplementalSymptoms = it },
                                )
                                Spacer(Modifier.height(18.dp))
                                // Explicit negatives are stored only in negatedSymptoms. A word
                                // may be selected here and in the body editor at once, because
                                // nothing here checks for overlap.
                                KeywordEditor(
                                    title = "明确没有的症状",
                                    subtitle = "长期没有勾选的基础症状会默认拒绝；这里是对模型内置检测项的补充。",
                                    values = negatedSymptoms,
                                    options = EXCLUSION_SYMPTOM_OPTIONS,
                                    hint = "补充没有的症状",
                                    onChange = { negatedSymptoms = it },
                                )
                            }
                            1 -> {
                                HeroPanel(
                                    icon = Icons.Rounded.Insights,
                                    title = "把持续线索串起来",
                                    body = "只填写与本次舌象验证有关的补充信息。",
                                    accent = Color(0xFF2563EB),
                                )
                                Spacer(Modifier.height(18.dp))
                                TongueAnalysisSectionHeader("本次主要问题", "说明最明显的不适和开始时间。")
                                Spacer(Modifier.height(8.dp))
                                // Holds the raw text with surrounding spaces. Trimming happens in
                                // complete(), and ReadinessPanel trims its own copy for display.
                                OutlinedTextField(
                                    value = chiefComplaint,
                                    onValueChange = { chiefComplaint = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 2,
                                    maxLines = 4,
                                    placeholder = { Text("例如：失眠 3 月、胃胀 2 周、头晕 1 周") },
                                )
                                Spacer(Modifier.height(14.dp))
                                TongueAnalysisSectionHeader("持续时长")
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = duration,
                                    onValueChange = { duration = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 1,
                                    maxLines = 3,
                                    placeholder = { Text("例如：近 3 个月偶发，本次持续 3 天") },
                                )
                                Spacer(Modifier.height(14.dp))
                                TongueAnalysisSectionHeader("女性补充（选填）", "用于判断照片粉白掩盖和周期关联；不会诊断妊娠或妇科疾病。")
                                Spacer(Modifier.height(8.dp))
                                // Optional free text; an empty value is saved as an empty string
                                // after trimming.
                                OutlinedTextField(
                                    value = menstrualNotes,
                                    onValueChange = { menstrualNotes = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 2,
                                    maxLines = 4,
                                    placeholder = { Text("例如：末次月经、月经规律/周期、是否用孕激素、可能妊娠、测试情况") },
                                )
                            }
                            else -> {
                                HeroPanel(
                                    icon = Icons.Rounded.Shield,
                                    title = "开始前同步资料",
                                    body = "辅助分析将结合当前选择的个人资料、本次照片保存的舌象特征和最近 7 天均值；协议与工作流无关。",
                                    accent = Color(0xFF059669),
                                )
                                Spacer(Modifier.height(18.dp))
                                // Receives the live state values, so it reflects edits made on
                                // earlier steps each time step 2 recomposes.
                                ReadinessPanel(profile, chiefComplaint, duration, symptoms, negatedSymptoms, supplementalSymptoms, observations)
                                Spacer(Modifier.height(18.dp))
                                // Selection and record list are both hoisted into the dialog's
                                // state, so they survive leaving and returning to step 2.
                                MedicalRecordAttachmentEditor(
                                    profile = profile,
                                    records = medicalRecords,
                                    selectedIds = selectedRecordIds,
                                    onSelectionChange = { selectedRecordIds = it },
                                    onRecordsChange = { medicalRecords = it },
                                )
                                Spacer(Modifier.height(18.dp))
                                TongueAnalysisSectionHeader("长期基础疾病/证型（选填）", "仅在长期背景中作为前提线索；本次验证会重新看这张照片。")
                                Spacer(Modifier.height(8.dp))
                                // This field and the three below appear only on the last step, yet
                                // they are seeded from the saved questionnaire like the rest.
                                OutlinedTextField(
                                    value = medicalHistory,
                                    onValueChange = { medicalHistory = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 2,
                                    maxLines = 4,
                                    placeholder = { Text("例如：高血压、反流性食管炎、肝功能不全、偏热") },
                                )
                                Spacer(Modifier.height(14.dp))
                                TongueAnalysisSectionHeader("长期用药（选填）")
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = medications,
                                    onValueChange = { medications = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 2,
                                    maxLines = 4,
                                    placeholder = { Text("例如：二甲双胍、质子泵抑制剂、慢性病日常药") },
                                )
                                Spacer(Modifier.height(14.dp))
                                TongueAnalysisSectionHeader("过敏/不耐受史（选填）")
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = allergies,
                                    onValueChange = { allergies = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 2,
                                    maxLines = 4,
                                    placeholder = { Text("例如：药物、食物、触碰过敏史等已知不耐受") },
                                )
                                Spacer(Modifier.height(14.dp))
                                TongueAnalysisSectionHeader("想让医生重点确认（选填）")
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = questionForDoctor,
                                    onValueChange = { questionForDoctor = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    minLines = 2,
                                    maxLines = 4,
                                    placeholder = { Text("例如：湿热、消化功能、血瘀/寒凝、用药复核") },
                                )
                            }
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
}

@Composable
internal fun HeroPanel(icon: ImageVector, title: String, body: String, accent: Color) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = accent.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.3f)),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = WizardText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(body, color = WizardMuted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun TongueAnalysisSectionHeader(title: String, subtitle: String? = null) {
    Column {
        Text(title, color = WizardText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (subtitle != null) Text(subtitle, color = WizardMuted, fontSize = 12.sp)
    }
}

/**
 * Option chips toggle membership in values; the text field adds a custom entry, shown as a
 * selected chip after the options, and tapping a chip again removes it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KeywordEditor(
    title: String,
    subtitle: String,
    values: Set<String>,
    options: List<String>,
    hint: String,
    onChange: (Set<String>) -> Unit,
) {
    // The typed text is local to this editor instance and is not reported until the add button is
    // pressed.
    var custom by remember { mutableStateOf("") }
    Column {
        TongueAnalysisSectionHeader(title, subtitle)
        Spacer(Modifier.height(8.dp))
        // Chips list the options in their given order, then any values not among the options.
        // Example: options [A, B] with values {B, X} show A, B (selected), X (selected); tapping X
        // removes it, and its chip disappears.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (options + (values - options.toSet())).forEach { option ->
                val selected = option in values
                // selected is captured per composition, so a tap either removes or adds the option
                // based on the set shown at the time.
                FilterChip(
                    selected = selected,
                    onClick = { onChange(if (selected) values - option else values + option) },
                    label = { Text(option, fontSize = 13.sp) },
                    border = BorderStroke(1.dp, ChipBorder),
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ChipSelected, labelColor = WizardText),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = custom,
                onValueChange = { custom = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                placeholder = { Text(hint) },
            )
            // Disabled while the text is blank, so an empty entry is never added. Adding a value
            // already in the set leaves the set unchanged, but the field is still cleared.
            TextButton(
                onClick = {
                    onChange(values + custom.trim())
                    custom = ""
                },
                enabled = custom.isNotBlank(),
            ) { Text("添加", color = WizardAccent) }
        }
    }
}

/** What the analysis will be given, read from the wizard's current answers. */
@Composable
internal fun ReadinessPanel(
    profile: UserProfile,
    chiefComplaint: String,
    duration: String,
    symptoms: Set<String>,
    negatedSymptoms: Set<String>,
    supplementalSymptoms: Set<String>,
    observations: List<HomeObservation>,
) {
    // Each row pairs a label with a display value, and empty inputs show a placeholder instead of
    // blank space. The symptom sets are joined with the ideographic comma in their iteration
    // order. Observations are shown only as a count, for example three entries show 3 条.
    val rows = listOf(
        "个人资料" to "${profile.name} · ${profile.summary}",
        "本次主要问题" to chiefComplaint.trim().ifBlank { "未填写" },
        "持续时长" to duration.trim().ifBlank { "未填写" },
        "体征和不适" to if (symptoms.isEmpty()) "未选择" else symptoms.joinToString("、"),
        "本次发作症状" to if (supplementalSymptoms.isEmpty()) "未选择" else supplementalSymptoms.joinToString("、"),
        "明确没有的症状" to if (negatedSymptoms.isEmpty()) "未选择" else negatedSymptoms.joinToString("、"),
        "家庭检测" to if (observations.isEmpty()) "暂无记录" else "${observations.size} 条",
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, ChipBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("分析资料确认", color = WizardText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            rows.forEach { (label, value) ->
                Row {
                    // The fixed label width lines up every value column regardless of label
                    // length.
                    Text(label, color = WizardMuted, fontSize = 13.sp, modifier = Modifier.width(104.dp))
                    Text(value, color = WizardText, fontSize = 13.sp)
                }
            }
        }
    }
}

/** The wizard's form of MedicalRecordPickerSection: tapping toggles a record's attachment; uploads are attached at once. */
@Composable
internal fun MedicalRecordAttachmentEditor(
    profile: UserProfile,
    records: List<LocalMedicalRecord>,
    selectedIds: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onRecordsChange: (List<LocalMedicalRecord>) -> Unit,
) {
    // Uploads finish after this composition, so they read the selection current at that time.
    val latestSelection by rememberUpdatedState(selectedIds)
    // Taps toggle against the selection passed in at this composition. An upload adds its new id
    // only while fewer than 5 ids are selected, so with 5 already selected the uploaded record is
    // kept in the list but not attached.
    MedicalRecordPickerSection(
        profile = profile,
        records = records,
        selectedIds = selectedIds,
        onToggle = { id -> onSelectionChange(if (id in selectedIds) selectedIds - id else selectedIds + id) },
        onRecordsChanged = onRecordsChange,
        onSelectUploaded = { id -> if (latestSelection.size < 5) onSelectionChange(latestSelection + id) },
    )
}
