/*
 * Turns the server's consultation-detail JSON into a DoctorConsultationDetail and flattens nested
 * values into display strings. parseDoctorDetail reads the consultation, patient, observations,
 * captures and archive sections. When a section is absent it uses an empty object or array, so a
 * sparse payload yields blank fields and empty lists rather than an exception. It passes the
 * questionnaire to parseQuestionnaire and each observation's values to formatObservationValues.
 * Both helpers put localized labels in front of the raw values.
 */
package com.calrenex.capture.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps only the keys listed in the label table to their localized labels and ignores any other
 * questionnaire keys; a null input yields an empty map. The result follows the table's order,
 * because linkedMapOf keeps insertion order and mapNotNull followed by toMap preserves it.
 */
internal fun parseQuestionnaire(json: JSONObject?): Map<String, String> {
    if (json == null) return emptyMap()
    val labels = linkedMapOf(
        "chief_complaint" to "主要不适",
        "duration" to "持续时间",
        "symptoms" to "有这些症状",
        "negated_symptoms" to "已排除",
        "supplemental_symptoms" to "补充症状",
        "medical_history" to "既往史",
        "medications" to "正在用药",
        "allergies" to "过敏史",
        "menstrual_notes" to "月经情况",
        "question_for_doctor" to "想问医生"
    )
    // A key that is absent, explicitly null, or reduces to blank text is dropped rather than shown
    // with an empty value.
    return labels.mapNotNull { (key, label) ->
        if (!json.has(key) || json.isNull(key)) return@mapNotNull null
        // Array answers are trimmed and blank entries are removed before joining with "、", so
        // ["a", " ", "b"] becomes "a、b". Any other value is rendered with toString and trimmed.
        val value = when (val item = json.opt(key)) {
            is JSONArray -> buildList {
                for (index in 0 until item.length()) {
                    item.optString(index).trim().takeIf(String::isNotEmpty)?.let(::add)
                }
            }.joinToString("、")
            else -> item?.toString().orEmpty().trim()
        }
        value.takeIf(String::isNotEmpty)?.let { label to it }
    }.toMap()
}

internal fun parseDoctorDetail(json: JSONObject): DoctorConsultationDetail {
    val consultation = json.optJSONObject("consultation") ?: JSONObject()
    val patientJson = json.optJSONObject("patient") ?: JSONObject()
    // The takeIf(!isNull) guards make an absent or null age, height or weight arrive as Kotlin
    // null instead of optInt's 0 or optDouble's NaN. The name falls back to a placeholder label
    // when it is missing.
    val patient = DoctorPatient(
        name = patientJson.optString("name", "未命名使用者"),
        phone = patientJson.optString("phone"),
        sex = patientJson.optString("sex"),
        ageYears = patientJson.takeIf { !it.isNull("age_years") }?.optInt("age_years"),
        heightCm = patientJson.takeIf { !it.isNull("height_cm") }?.optDouble("height_cm"),
        weightKg = patientJson.takeIf { !it.isNull("weight_kg") }?.optDouble("weight_kg"),
        region = patientJson.optString("region"),
        notes = patientJson.optString("notes")
    )
    val observations = mutableListOf<DoctorObservation>()
    val observationArray = json.optJSONArray("observations") ?: JSONArray()
    for (index in 0 until observationArray.length()) {
        // Array entries that are not JSON objects are skipped silently, so the result lists can be
        // shorter than the source arrays.
        val item = observationArray.optJSONObject(index) ?: continue
        observations += DoctorObservation(
            modality = item.optString("modality"),
            values = formatObservationValues(item.optJSONObject("values")),
            unit = item.optString("unit"),
            source = item.optString("source"),
            note = item.optString("note"),
            observedAt = item.optString("observed_at")
        )
    }
    val captures = mutableListOf<DoctorCapture>()
    val captureArray = json.optJSONArray("captures") ?: JSONArray()
    for (index in 0 until captureArray.length()) {
        val item = captureArray.optJSONObject(index) ?: continue
        // A latest_analysis that ParsedTongueAnalysis.fromJson cannot parse becomes null through
        // runCatching. One malformed analysis therefore does not abort parsing of the whole
        // detail.
        val analysis = item.optJSONObject("latest_analysis")
        captures += DoctorCapture(
            id = item.optString("id"),
            imageUrl = item.optString("image_url"),
            angle = item.optString("angle"),
            createdAt = item.optString("created_at"),
            latestAnalysis = analysis?.let { runCatching { ParsedTongueAnalysis.fromJson(it) }.getOrNull() }
        )
    }
    // When archive is missing, all three history lists come out empty.
    val archiveJson = json.optJSONObject("archive") ?: JSONObject()
    val medicalRecords = mutableListOf<DoctorMedicalRecord>()
    val recordArray = archiveJson.optJSONArray("medical_records") ?: JSONArray()
    for (index in 0 until recordArray.length()) {
        val item = recordArray.optJSONObject(index) ?: continue
        medicalRecords += DoctorMedicalRecord(
            id = item.optString("id"),
            recordType = item.optString("record_type"),
            originalName = item.optString("original_name"),
            summary = item.optString("summary"),
            createdAt = item.optString("created_at")
        )
    }
    val analysisHistory = mutableListOf<DoctorAnalysisHistory>()
    val analysisArray = archiveJson.optJSONArray("analysis_history") ?: JSONArray()
    for (index in 0 until analysisArray.length()) {
        val item = analysisArray.optJSONObject(index) ?: continue
        // Missing assessment or metadata objects leave summary and modelName blank rather than
        // failing.
        val assessment = item.optJSONObject("assessment") ?: JSONObject()
        val metadata = item.optJSONObject("metadata") ?: JSONObject()
        analysisHistory += DoctorAnalysisHistory(
            id = item.optString("id"),
            captureId = item.optString("capture_id"),
            diagnoses = assessment.optJSONArray("diagnoses")
                ?.let { diagnoses ->
                    buildList {
                        for (diagnosisIndex in 0 until diagnoses.length()) {
                            diagnoses.optString(diagnosisIndex).trim().takeIf(String::isNotEmpty)?.let(::add)
                        }
                    }.joinToString("；")
                }
                .orEmpty(),
            summary = assessment.optString("summary"),
            modelName = metadata.optString("llm_model"),
            createdAt = item.optString("created_at")
        )
    }
    val consultationHistory = mutableListOf<DoctorConsultationHistory>()
    val consultationArray = archiveJson.optJSONArray("consultation_history") ?: JSONArray()
    for (index in 0 until consultationArray.length()) {
        val item = consultationArray.optJSONObject(index) ?: continue
        consultationHistory += DoctorConsultationHistory(
            id = item.optString("id"),
            status = item.optString("status"),
            question = item.optString("question"),
            doctorAdvice = item.optString("doctor_advice"),
            createdAt = item.optString("created_at")
        )
    }
    return DoctorConsultationDetail(
        id = consultation.optString("id"),
        status = consultation.optString("status", "submitted"),
        question = consultation.optString("question"),
        questionnaire = parseQuestionnaire(consultation.optJSONObject("questionnaire")),
        doctorAdvice = consultation.optString("doctor_advice"),
        createdAt = consultation.optString("created_at"),
        patient = patient,
        observations = observations,
        captures = captures,
        archive = DoctorPatientArchive(medicalRecords, analysisHistory, consultationHistory)
    )
}

/**
 * Renders each entry as "label value" and joins the entries with " / ". For example,
 * {"systolic":120,"diastolic":80} gives the systolic label plus 120, then " / ", then the
 * diastolic label plus 80. Unrecognised keys are shown verbatim, entries appear in the order
 * keys() returns them, and a null object gives "".
 */
private fun formatObservationValues(values: JSONObject?): String {
    if (values == null) return ""
    return buildList {
        val keys = values.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val label = when (key) {
                "value" -> "数值"
                "systolic" -> "收缩压"
                "diastolic" -> "舒张压"
                "uric_acid_umol_l" -> "尿酸"
                else -> key
            }
            add("$label ${values.opt(key)}")
        }
    }.joinToString(" / ")
}
