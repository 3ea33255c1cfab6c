/*
 * Builds the health data screen for the active profile. It is a scrolling form that edits a
 * consultation questionnaire, records home measurements and can upload both. HealthScreen keeps
 * every editable value as Compose state and loads its starting data from UserProfileStore,
 * HealthDataStore and MedicalRecordStore. It writes back through those stores when the user saves.
 * Uploads go through HealthSync on Dispatchers.IO inside the screen's coroutine scope, and one
 * shared syncing flag stops a second full submit or resend from starting while one is running.
 * validateObservation checks each new measurement before it is stored, and HealthSection and
 * ObservationRow draw the cards.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthObservationType
import com.calrenex.capture.data.HealthQuestionnaire
import com.calrenex.capture.data.HealthSync
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.MedicalRecordStore
import com.calrenex.capture.data.ProfileSex
import com.calrenex.capture.data.UserProfile
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.formatHealthObservationTime
import com.calrenex.capture.data.readMetadata

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Measurements are written to HealthDataStore as soon as their save button passes validation.
 * After every store write, the observation list is read again from HealthDataStore instead of
 * being changed in memory, so the list on screen always matches what the store returns.
 */
@Composable
fun HealthScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val profileStore = remember { UserProfileStore(context) }
    val healthStore = remember { HealthDataStore(context) }
    // The profile is read once, with no key, and stays the same while this screen is in the
    // composition. The remembers keyed on profile.id below follow this value.
    val profile = remember { profileStore.activeProfile() }
    // Keyed on profile.id, so the questionnaire, the observation list and the record count are
    // loaded again only if a different id ever reaches these lines.
    val questionnaireState = remember(profile.id) { mutableStateOf(healthStore.loadQuestionnaire(profile.id)) }
    var questionnaire by questionnaireState
    val observationsState = remember(profile.id) { mutableStateOf(healthStore.observations(profile.id)) }
    var observations by observationsState
    val savedMessageState = remember { mutableStateOf<String?>(null) }
    val savedMessage by savedMessageState
    var observationType by remember { mutableStateOf(HealthObservationType.BLOOD_GLUCOSE) }
    var primaryValue by remember { mutableStateOf("") }
    var secondaryValue by remember { mutableStateOf("") }
    // The same default source text is used again when a new observation is built with a blank
    // source field.
    var observationSource by remember { mutableStateOf("手动录入") }
    var observationNote by remember { mutableStateOf("") }
    var observationError by remember { mutableStateOf<String?>(null) }
    val appPreferences = remember { AppPreferences(context) }
    val healthSync = remember { HealthSync(context) }
    val scope = rememberCoroutineScope()
    // Starts from the stored preference. The toggle handler updates this state and AppPreferences
    // together, so the two stay equal.
    val syncEnabledState = remember { mutableStateOf(appPreferences.healthSyncEnabled) }
    var syncEnabled by syncEnabledState
    val syncMessageState = remember { mutableStateOf<String?>(null) }
    var syncMessage by syncMessageState
    // Shared by the full submit, the resend and the single-observation upload. submitAll and the
    // resend action return early while it is true, and the submit button is disabled.
    val syncingState = remember { mutableStateOf(false) }
    var syncing by syncingState
    var showMedicalRecords by remember { mutableStateOf(false) }
    // Only the count is held here. The dialog's dismiss handler reads it again from
    // MedicalRecordStore.
    var medicalRecordCount by remember(profile.id) { mutableStateOf(MedicalRecordStore.list(context, profile.id).size) }

    // Saves the questionnaire and consultation draft locally, then uploads them when server sync is on.
    val submitAll = remember(profile.id) {
        SubmitAllAction(healthStore, context, profile, scope, syncingState, questionnaireState, observationsState, syncEnabledState, savedMessageState, healthSync)
    }

    // statusBarsPadding and navigationBarsPadding keep the content clear of the system bars. Each
    // section is its own lazy item, so sections off screen are not composed.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "全部的事",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "左右滑动舌象及各分析页签，可在全局条回到首页与报告；问诊资料与检测数据在此整理。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        item {
            MedicalRecordsEntry(
                count = medicalRecordCount,
                onOpen = { showMedicalRecords = true }
            )
        }

        item {
            // Turning sync on or off saves the choice to AppPreferences at once and shows whatever
            // configurationError returns for the new value. A null return clears the message.
            SyncSection(
                syncEnabled = syncEnabled,
                syncing = syncing,
                syncMessage = syncMessage,
                onToggleSync = {
                    syncEnabled = it
                    appPreferences.healthSyncEnabled = it
                    syncMessage = healthSync.configurationError(it)
                    // Turning sync on also uploads the measurements saved while it was off.
                    val pending = observations.filter { observation -> observation.remoteId == null }
                    if (it && syncMessage == null && pending.isNotEmpty() && !syncing) scope.launch {
                        syncHistoricalObservations(healthStore, profile, syncingState, pending, healthSync, observationsState, syncMessageState)
                    }
                },
                onResend = {
                    if (!syncing) {
                        // Only one resend can run at a time because of the syncing check around
                        // this launch.
                        scope.launch {
                            syncing = true
                            syncMessage = "正在补传缺失记录…"
                            val result = runCatching {
                                withContext(Dispatchers.IO) {
                                    // Only observations without a remote id are sent. The check
                                    // runs inside the IO context together with the uploads.
                                    val missing = observations.filter { it.remoteId == null }
                                    var pending = 0
                                    var firstError: String? = null
                                    // Each failure adds one to pending, and only the first
                                    // failure's message is kept. Example: four missing records
                                    // where the second and fourth fail give Triple(2, 4, the
                                    // second record's error message).
                                    missing.forEach { observation ->
                                        runCatching {
                                            healthSync.uploadObservation(profile, observation)
                                        }.onSuccess { healthStore.saveObservation(observation.copy(remoteId = it)) }
                                            .onFailure { pending += 1; if (firstError == null) firstError = it.message }
                                    }
                                    Triple(pending, missing.size, firstError)
                                }
                            }
                            syncing = false
                            observations = healthStore.observations(profile.id)
                            // When pending is zero, the total is reported, which is 0 when nothing
                            // was missing. Otherwise the first error text is shown if there is
                            // one, else a generic message. An exception outside the loop shows its
                            // own message or a fallback.
                            syncMessage = result.fold(
                                onSuccess = { (pending, total, firstError) ->
                                    when {
                                        pending == 0 -> "已补传 $total 条检测数据，当前没有缺失。"
                                        firstError != null -> "补传完成，$pending 条未写入：$firstError"
                                        else -> "补传完成，$pending 条未写入医院系统。"
                                    }
                                },
                                onFailure = { it.message ?: "补传失败，请检查服务器连接。" }
                            )
                        }
                    }
                }
            )
        }

        item {
            // Both summary values are computed again on each recomposition from the in-memory
            // questionnaire, so they reflect edits that have not been saved yet.
            SubmitSection(
                hasBasicProfile = profileHasBasicAnswers(questionnaire),
                mergedProfileName = profileByMergingQuestionnaire(profile, questionnaire).name,
                observationCount = observations.size,
                syncEnabled = syncEnabled,
                syncing = syncing,
                savedMessage = savedMessage,
                onSubmit = { submitAll() }
            )
        }

        item {
            ProfileSection(profile)
        }

        item {
            HealthSection(
                title = "一、姓名与基本信息",
                icon = Icons.Outlined.Person
            ) {
                // Every field writes a new copy of the questionnaire into state. Edits stay in
                // memory until submitAll saves them, and leaving the screen before that drops
                // them.
                QuestionnaireField("姓名", questionnaire.name, { questionnaire = questionnaire.copy(name = it) }, "必填")
                QuestionnaireField("性别", questionnaire.gender, { questionnaire = questionnaire.copy(gender = it) }, "必填", "男/女")
                QuestionnaireField("出生日期", questionnaire.birthDate, { questionnaire = questionnaire.copy(birthDate = it) }, "必填", "例如 1988-06-18")
                QuestionnaireField("年龄", questionnaire.age, { questionnaire = questionnaire.copy(age = it) }, "选填")
                QuestionnaireField("身高 cm", questionnaire.heightCm, { questionnaire = questionnaire.copy(heightCm = it) }, "必填", "例如 165")
                QuestionnaireField("体重 kg", questionnaire.weightKg, { questionnaire = questionnaire.copy(weightKg = it) }, "必填", "例如 58")
                QuestionnaireField("BMI", questionnaire.bmi, { questionnaire = questionnaire.copy(bmi = it) }, "选填")
                ChoiceField("因子弯总肿皮", questionnaire.edemaResistance, listOf("是", "否"), { questionnaire = questionnaire.copy(edemaResistance = it) }, "必填")
                QuestionnaireField("民族", questionnaire.ethnicity, { questionnaire = questionnaire.copy(ethnicity = it) }, "选填")
                QuestionnaireField("出生地（省/市/县）", questionnaire.birthPlace, { questionnaire = questionnaire.copy(birthPlace = it) }, "选填")
                QuestionnaireField("工作单位", questionnaire.workplace, { questionnaire = questionnaire.copy(workplace = it) }, "选填")
                QuestionnaireField("职业", questionnaire.occupation, { questionnaire = questionnaire.copy(occupation = it) }, "选填")
                QuestionnaireField("现居住地（省/市）", questionnaire.residence, { questionnaire = questionnaire.copy(residence = it) }, "选填")
                QuestionnaireField("联系电话", questionnaire.phone, { questionnaire = questionnaire.copy(phone = it) }, "选填", "手机号")
            }
        }

        item {
            HealthSection(
                title = "二、就诊信息",
                icon = Icons.Outlined.AccessTime
            ) {
                ChoiceField("就诊类型", questionnaire.visitType, listOf("门诊", "住院", "体检"), { questionnaire = questionnaire.copy(visitType = it) }, "必填")
                QuestionnaireField("主诉内容", questionnaire.chiefComplaint, { questionnaire = questionnaire.copy(chiefComplaint = it) }, "必填", "例如 饭后头晕2年，加重3天", 3)
                QuestionnaireField("发病日期 / 起病时间", questionnaire.onsetTime, { questionnaire = questionnaire.copy(onsetTime = it) }, "必填", "例如 2年前 / 3天前")
                // List fields are shown joined with a full-width comma and are turned back into a
                // list with splitWords on every keystroke. The text shown after a change is
                // therefore rebuilt from whatever splitWords returns.
                QuestionnaireField("主要症状描述", questionnaire.mainSymptoms.joinToString("，"), { questionnaire = questionnaire.copy(mainSymptoms = splitWords(it)) }, "选填")
                QuestionnaireField("既往史（老病史）", questionnaire.pastHistory.joinToString("，"), { questionnaire = questionnaire.copy(pastHistory = splitWords(it)) }, "必填")
                QuestionnaireField("家族史（直系亲属）", questionnaire.familyHistory.joinToString("，"), { questionnaire = questionnaire.copy(familyHistory = splitWords(it)) }, "必填")
                QuestionnaireField("过敏史", questionnaire.allergies, { questionnaire = questionnaire.copy(allergies = it) }, "必填")
            }
        }

        item {
            HealthSection(
                title = "三、正在或曾经服用的药物",
                icon = Icons.Outlined.MedicalServices
            ) {
                // Each block hands back a whole replacement list, which takes the place of the
                // stored one in the copy.
                DrugBlock("1. 正在服用", questionnaire.currentDrugs) { questionnaire = questionnaire.copy(currentDrugs = it) }
                DrugBlock("2. 既往服用", questionnaire.previousDrugs) { questionnaire = questionnaire.copy(previousDrugs = it) }
                Text(
                    text = "主诉和主要症状不能同时为空；主要症状可补充存芑/不镜/那塩菑等现场问询。",
                    color = Color(0xFF64748B),
                    fontSize = 12.sp
                )
            }
        }

        item {
            HealthSection(
                title = "四、患者承诺",
                icon = Icons.Outlined.Edit
            ) {
                Text(
                    text = "患者在此确认本次问诊资料由本人或经本人知情同意后填写，并授权系统将资料保存或同步至医院侧记录。只要关闭“医院系统同步”，全部资料仍会保存在本机。",
                    color = Color(0xFF334155)
                )
                ChoiceField("本人是否承诺", questionnaire.patientPromiseConfirmed, listOf("是", "否"), {
                    questionnaire = questionnaire.copy(patientPromiseConfirmed = it)
                }, "必填")
                QuestionnaireField("患者签字（汉语拼音）", questionnaire.patientPinyinSignature, { questionnaire = questionnaire.copy(patientPinyinSignature = it) }, "必填", "例如 Zhang San")
                QuestionnaireField("填写日期时间", questionnaire.completedAt, { questionnaire = questionnaire.copy(completedAt = it) }, "必填", "例如 2026-04-28 09:30")
                // This button calls the same submitAll as the submit section and is disabled while
                // any upload runs.
                Button(
                    onClick = { submitAll() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !syncing,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E))
                ) {
                    Icon(Icons.Outlined.Save, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (syncEnabled) "提交并同步问诊资料" else "提交并保存到本机")
                }
                savedMessage?.let {
                    Text(text = it, color = Color(0xFF0F766E), fontWeight = FontWeight.Medium)
                }
            }
        }

        item {
            HealthSection(
                title = "类本检测的结记",
                icon = Icons.Outlined.Sensors
            ) {
                Text(
                    text = "记录血糖、尿酸、血压、血氧、心率；这些数据会作为搞诊上下文并在开启同步后回传。",
                    color = Color(0xFF64748B)
                )
                // The type is picked by the first entry whose label matches. The options come from
                // the same entries, so a match exists. Values and the error are cleared because
                // each type has its own fields and ranges.
                ChoiceRow(
                    options = HealthObservationType.entries.map { it.label },
                    selected = observationType.label,
                    onSelect = { selected ->
                        observationType = HealthObservationType.entries.first { it.label == selected }
                        primaryValue = ""
                        secondaryValue = ""
                        observationError = null
                    }
                )
                // Any change to an input clears the previous validation error. The error appears
                // again only on the next save attempt.
                ObservationInputForm(
                    type = observationType,
                    primaryValue = primaryValue,
                    onPrimaryValueChange = {
                        primaryValue = it
                        observationError = null
                    },
                    secondaryValue = secondaryValue,
                    onSecondaryValueChange = {
                        secondaryValue = it
                        observationError = null
                    },
                    error = observationError
                )
                QuestionnaireField("数据来源", observationSource, { observationSource = it }, "可选", "手动录入 / 体检报告 / 设备")
                QuestionnaireField("备注", observationNote, { observationNote = it }, "可选", "例如 空腹、复测、餐后")
                // Input is trimmed and parsed. A blank or non-numeric field gives null, and
                // validateObservation then returns its message.
                Button(
                    onClick = {
                        val primary = primaryValue.trim().toDoubleOrNull()
                        val secondary = secondaryValue.trim().toDoubleOrNull()
                        val validationError = validateObservation(observationType, primary, secondary)
                        if (validationError != null) {
                            observationError = validationError
                        } else {
                            // validateObservation returns null only when primary is non-null, so
                            // the !! here cannot throw.
                            val newObservation = HomeObservation(
                                id = UUID.randomUUID().toString(),
                                profileId = profile.id,
                                type = observationType,
                                primaryValue = primary!!,
                                secondaryValue = secondary,
                                observedAt = Instant.now().toString(),
                                source = observationSource.ifBlank { "手动录入" },
                                note = observationNote.trim()
                            )
                            // The store is written first and the list read again before the inputs
                            // are reset. The source field is kept for the next entry, while the
                            // values and the note are cleared.
                            healthStore.saveObservation(newObservation)
                            observations = healthStore.observations(profile.id)
                            primaryValue = ""
                            secondaryValue = ""
                            observationNote = ""
                            observationError = null
                            // With sync off, the observation stays only in local storage. The
                            // resend action can upload it later because it is not marked synced.
                            if (!syncEnabled) {
                                syncMessage = "已保存到本机。"
                            } else {
                                syncMessage = "正在同步检测数据…"
                                // Only this one observation is uploaded. On failure it stays
                                // stored and unsynced, so the next resend picks it up.
                                // The flag is cleared only if this upload raised it, so a running
                                // full submit or resend keeps it.
                                scope.launch {
                                    val raised = !syncing
                                    syncing = true
                                    val result = runCatching {
                                        withContext(Dispatchers.IO) {
                                            healthSync.uploadObservation(profile, newObservation)
                                        }
                                    }
                                    if (raised) syncing = false
                                    result.onSuccess {
                                        healthStore.saveObservation(newObservation.copy(remoteId = it))
                                        observations = healthStore.observations(profile.id)
                                        syncMessage = "已同步到医院系统。"
                                    }.onFailure { error ->
                                        syncMessage = "已保存在本机，但同步失败：${error.message ?: "请检查服务器"}"
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB))
                ) {
                    Icon(Icons.Outlined.Save, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (syncEnabled) "保存并同步检测" else "保存检测")
                }
                syncMessage?.let {
                    Text(text = it, color = Color(0xFF2563EB), fontWeight = FontWeight.Medium)
                }
            }
        }

        // The header and rows are added only when observations exist. take(8) shows the first
        // eight in the order HealthDataStore.observations returns them.
        if (observations.isNotEmpty()) {
            item {
                Text(
                    text = "最近结记",
                    fontWeight = FontWeight.SemiBold
                )
            }
            for (observation in observations.take(8)) {
                // Keying rows by observation id keeps each row tied to its record when items are
                // deleted. LazyColumn requires the keys to be unique.
                item(key = observation.id) {
                    ObservationRow(
                        observation = observation,
                        onDelete = {
                            healthStore.deleteObservation(profile.id, observation.id)
                            observations = healthStore.observations(profile.id)
                        }
                    )
                }
            }
        }

        item {
            Text(
                text = "问诊资料与检测数据会与全部舌象结果以及舌象分析意见一起提交到医院系统；关闭「医院系统同步」后全部资料保持在本机。",
                color = Color(0xFF64748B),
                modifier = Modifier.padding(bottom = 24.dp)
            )
        }
    }

    // The dialog is drawn outside the LazyColumn. Its dismiss handler reads the record count
    // again, so the entry card shows the store's current state.
    if (showMedicalRecords) {
        MedicalRecordsDialog(
            profile = profile,
            onDismiss = {
                showMedicalRecords = false
                medicalRecordCount = MedicalRecordStore.list(context, profile.id).size
            }
        )
    }
}

// Saves the questionnaire and consultation draft locally, then uploads them when server sync is on.
// HealthScreen calls it through SubmitAllAction with its state holders.
internal fun submitAll(
    healthStore: HealthDataStore,
    context: Context,
    profile: UserProfile,
    scope: CoroutineScope,
    syncingState: MutableState<Boolean>,
    questionnaireState: MutableState<HealthQuestionnaire>,
    observationsState: MutableState<List<HomeObservation>>,
    syncEnabledState: MutableState<Boolean>,
    savedMessageState: MutableState<String?>,
    healthSync: HealthSync
) {
    var syncing by syncingState
    var questionnaire by questionnaireState
    var observations by observationsState
    val syncEnabled by syncEnabledState
    var savedMessage by savedMessageState
    if (syncing) return
    // updatedAt gets an ISO-8601 instant string. The state is set to the same copy that is
    // saved, so the screen and the store agree.
    val updated = questionnaire.copy(updatedAt = Instant.now().toString())
    questionnaire = updated
    healthStore.saveQuestionnaire(updated)
    // Only captures whose metadata profileId equals the active profile's id are attached.
    // readMetadata runs for every stored capture on the calling thread.
    val tongueCaptures = LocalCaptureStore.list(context)
        .filter { it.readMetadata().profileId == profile.id }
    // The draft is built before the sync check, so a local consultation draft exists whether
    // or not server sync is on.
    healthStore.createConsultationDraft(profile, updated, observations, tongueCaptures)

    // With sync off, the flow ends after the local save and no coroutine starts.
    if (!syncEnabled) {
        savedMessage = "全部资料已保存到本机（未开启服务器同步）。"
        return
    }

    savedMessage = "正在提交全部资料…"
    // Runs in rememberCoroutineScope, so the upload is cancelled if HealthScreen leaves the
    // composition before it finishes.
    scope.launch {
        syncing = true
        // The outer runCatching wraps the whole IO block. submitHealthData sends the observations
        // not yet synced, saving each remote id, and only counts their failures; then the
        // consultation, whose error reaches onFailure. The failure count reaches fold as pending.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                submitHealthData(healthSync, profile, updated, tongueCaptures, observationsState, healthStore)
            }
        }
        syncing = false
        // Read again from the store so that the synced marks written during the upload show in
        // the list.
        observations = healthStore.observations(profile.id)
        // Zero pending shows the fully-submitted message, and any other count is put into a
        // partial-failure message. An exception from the consultation upload shows the
        // locally-saved message with the exception text, or a fixed fallback when the message
        // is null.
        result.fold(
            onSuccess = { pending ->
                savedMessage = if (pending == 0) {
                    "全部资料已保存并提交，下次舌象分析会一并参考。"
                } else {
                    "问诊已提交，另有 $pending 条检测数据同步失败。"
                }
            },
            onFailure = { error ->
                savedMessage = "已保存在本机，提交失败：${error.message ?: "网络异常"}"
            }
        )
    }
}

/**
 * Card wrapper used by every form section. When an icon is given, it sits before the title with an
 * 8 dp gap, and the content is stacked below with 10 dp spacing.
 */
@Composable
private fun HealthSection(
    title: String,
    icon: ImageVector? = null,
    content: @Composable () -> Unit
) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = title,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            content()
        }
    }
}

/**
 * One saved measurement: its type label and display value, then its formatted time and source,
 * then the note if it is not blank. The trailing button calls onDelete, which in HealthScreen
 * deletes the record and reads the list again.
 */
@Composable
private fun ObservationRow(
    observation: HomeObservation,
    onDelete: () -> Unit
) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the leftover width, which pushes the delete
            // button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${observation.type.label}  ${observation.displayValue}",
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "${formatHealthObservationTime(observation.observedAt)} · ${observation.source}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                if (observation.note.isNotBlank()) {
                    Text(
                        text = observation.note,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除")
            }
        }
    }
}

/**
 * Returns a message for the first failed check, or null when the values may be stored. The ranges
 * are closed and include both ends: a blood glucose of 1.0 or 40.0 passes, and 0.9 fails. The
 * secondary value is ignored for every type except blood pressure.
 */
internal fun validateObservation(
    type: HealthObservationType,
    primary: Double?,
    secondary: Double?
): String? {
    if (primary == null) return "请输入检测值"
    return when (type) {
        HealthObservationType.BLOOD_GLUCOSE ->
            if (primary !in 1.0..40.0) "血糖值应在 1-40 mmol/L 之间" else null
        HealthObservationType.BLOOD_URIC_ACID ->
            if (primary !in 20.0..1500.0) "尿酸值应在 20-1500 μmol/L 之间" else null
        // Blood pressure needs both values, and they are checked in this order. Example: 120 over
        // 80 passes, 120 with an empty diastolic field asks for the diastolic value, and 270 over
        // 80 fails the systolic range before the diastolic is checked.
        HealthObservationType.BLOOD_PRESSURE -> when {
            secondary == null -> "请输入舒张压"
            primary !in 50.0..260.0 -> "收缩压数值超出常见记录范围"
            secondary !in 30.0..160.0 -> "舒张压数值超出常见记录范围"
            else -> null
        }
        HealthObservationType.BLOOD_OXYGEN ->
            if (primary !in 50.0..100.0) "血氧值应在 50-100% 之间" else null
        HealthObservationType.HEART_RATE ->
            if (primary !in 20.0..240.0) "心率应在 20-240 次/分之间" else null
    }
}

/** The 病例资料 entry: how many records are stored, and the button that opens MedicalRecordsDialog. */
@Composable
private fun MedicalRecordsEntry(count: Int, onOpen: () -> Unit) = HealthSection("病例资料", Icons.Outlined.Description) {
    Text(if (count == 0) "尚未添加病例资料。" else "已添加 $count 份病例资料。", color = Color(0xFF64748B))
    OutlinedButton(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text("管理病例资料") }
}

/** The 医院系统同步 switch, the 补传 button and the last sync message. */
@Composable
private fun SyncSection(
    syncEnabled: Boolean,
    syncing: Boolean,
    syncMessage: String?,
    onToggleSync: (Boolean) -> Unit,
    onResend: () -> Unit
) = HealthSection("医院系统同步", Icons.Outlined.Sensors) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("只上传问诊与检测的结构化数值，不上传人脸照片。", Modifier.weight(1f), color = Color(0xFF64748B))
        Switch(checked = syncEnabled, onCheckedChange = onToggleSync)
    }
    OutlinedButton(onClick = onResend, enabled = !syncing, modifier = Modifier.fillMaxWidth()) { Text("补传缺失记录") }
    syncMessage?.let { Text(it, color = Color(0xFF2563EB)) }
}

/** What 一键保存 will submit, its button, and the last submit message. */
@Composable
private fun SubmitSection(
    hasBasicProfile: Boolean,
    mergedProfileName: String,
    observationCount: Int,
    syncEnabled: Boolean,
    syncing: Boolean,
    savedMessage: String?,
    onSubmit: () -> Unit
) = HealthSection("提交全部资料", Icons.Outlined.Save) {
    Text(
        "$mergedProfileName · ${if (hasBasicProfile) "基本信息已填写" else "基本信息未填完"} · 检测数据 $observationCount 条",
        color = Color(0xFF64748B)
    )
    Text(
        if (syncEnabled) "一次保存问诊、家庭检测和最近舌象摘要；开启同步时会同时上传到服务器。" else "一次保存问诊、家庭检测和最近舌象摘要到本机。",
        color = Color(0xFF64748B), fontSize = 12.sp
    )
    Button(onClick = onSubmit, enabled = !syncing, modifier = Modifier.fillMaxWidth()) { Text("一键保存") }
    savedMessage?.let { Text(it, color = Color(0xFF0F766E), fontWeight = FontWeight.Medium) }
}

@Composable
private fun ProfileSection(profile: UserProfile) = HealthSection("当前档案：${profile.name}", Icons.Outlined.Person) {
    Text(profile.summary, color = Color(0xFF64748B))
}

/** A labelled text field; the label carries the requirement, e.g. 姓名（必填）. */
@Composable
private fun QuestionnaireField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    requirement: String,
    placeholder: String = "",
    minLines: Int = 1
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier.fillMaxWidth(),
    label = { Text("$label（$requirement）") },
    placeholder = { Text(placeholder) },
    minLines = minLines
)

@Composable
private fun ChoiceField(label: String, value: String, options: List<String>, onSelect: (String) -> Unit, requirement: String) {
    Text("$label（$requirement）", fontWeight = FontWeight.Medium)
    ChoiceRow(options, value, onSelect)
}

@Composable
private fun ChoiceRow(options: List<String>, selected: String, onSelect: (String) -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option -> FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) }) }
    }

/** One drug list, edited as text with one entry per comma. */
@Composable
private fun DrugBlock(title: String, drugs: List<String>, onChange: (List<String>) -> Unit) =
    QuestionnaireField(title, drugs.joinToString("，"), { onChange(splitWords(it)) }, "选填", "药名 剂量 用法，多种用逗号分隔")

/** The value fields for one measurement type: blood pressure has 收缩压 and 舒张压. */
@Composable
private fun ObservationInputForm(
    type: HealthObservationType,
    primaryValue: String,
    onPrimaryValueChange: (String) -> Unit,
    secondaryValue: String,
    onSecondaryValueChange: (String) -> Unit,
    error: String?
) {
    val bloodPressure = type == HealthObservationType.BLOOD_PRESSURE
    QuestionnaireField(if (bloodPressure) "收缩压 ${type.unit}" else "${type.label} ${type.unit}", primaryValue, onPrimaryValueChange, "必填")
    if (bloodPressure) QuestionnaireField("舒张压 ${type.unit}", secondaryValue, onSecondaryValueChange, "必填")
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Splits list text at commas, 、 and semicolons. Entries are kept as typed (blank ones too), so the
 * text rebuilt from the list still ends with the separator just typed; blank text is an empty list.
 */
private fun splitWords(text: String): List<String> =
    if (text.isBlank()) emptyList() else text.split(',', '，', '、', ';', '；')

private fun profileHasBasicAnswers(questionnaire: HealthQuestionnaire): Boolean =
    listOf(questionnaire.name, questionnaire.gender, questionnaire.birthDate, questionnaire.heightCm, questionnaire.weightKg)
        .all { it.isNotBlank() }

/** The profile with the questionnaire's answered basic fields laid over it. */
private fun profileByMergingQuestionnaire(profile: UserProfile, questionnaire: HealthQuestionnaire): UserProfile = profile.copy(
    name = questionnaire.name.ifBlank { profile.name },
    sex = ProfileSex.entries.firstOrNull { it != ProfileSex.UNSET && it.label == questionnaire.gender } ?: profile.sex,
    ageYears = questionnaire.age.toIntOrNull() ?: profile.ageYears,
    heightCm = questionnaire.heightCm.toFloatOrNull() ?: profile.heightCm,
    weightKg = questionnaire.weightKg.toFloatOrNull() ?: profile.weightKg
)

internal suspend fun syncHistoricalObservations(
    store: HealthDataStore,
    profile: UserProfile,
    syncingObservations: MutableState<Boolean>,
    observationsNeedingSync: List<HomeObservation>,
    healthSync: HealthSync,
    observations: MutableState<List<HomeObservation>>,
    syncMessage: MutableState<String?>
) {
    syncingObservations.value = true
    var failed = 0
    withContext(Dispatchers.IO) {
        // Each observation is tried alone; a failure is counted and the loop continues.
        observationsNeedingSync.forEach { observation ->
            runCatching {
                val remoteId = healthSync.uploadObservation(profile, observation)
                // Saved only after the upload returns, so a failed upload leaves the stored copy
                // unchanged.
                store.saveObservation(observation.copy(remoteId = remoteId))
            }.onFailure {
                failed += 1
            }
        }
    }
    syncingObservations.value = false
    // Reloaded from the store to show the saved remote ids.
    observations.value = store.observations(profile.id)
    // An empty list reports completion.
    syncMessage.value = if (failed == 0) {
        "历史检测数据已同步完成。"
    } else {
        "有 $failed 条同步失败，可关闭后重新开启重试。"
    }
}
