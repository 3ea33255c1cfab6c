/*
 * Turns a nested JSON case payload into a flat, display-ready summary of one patient case.
 * fromJson reads the optional profile, questionnaire and health sections, plus top-level medical
 * records and a prior-analysis count. It substitutes empty objects and arrays for missing parts so
 * parsing continues instead of failing. Measurements become a label, a formatted value string and
 * the raw observation time, and each record becomes one line of text. Only a null root yields
 * null.
 */
package com.calrenex.capture.data

import org.json.JSONArray
import org.json.JSONObject

data class AnalysisCaseOverview(
    val profileName: String,
    val sex: String,
    val ageYears: Int?,
    val region: String,
    val chiefComplaint: String,
    val duration: String,
    val symptoms: List<String>,
    val negatedSymptoms: List<String>,
    val supplementalSymptoms: List<String>,
    val medicalHistory: String,
    val medications: String,
    val allergies: String,
    val menstrualNotes: String,
    val measurementCount: Int,
    val latestMeasurements: List<AnalysisCaseMeasurement>,
    val medicalRecords: List<String>,
    val priorAnalysisCount: Int
) {
    companion object {
        fun fromJson(json: JSONObject?): AnalysisCaseOverview? {
            if (json == null) return null
            val profile = json.optJSONObject("profile") ?: JSONObject()
            val questionnaire = json.optJSONObject("questionnaire") ?: JSONObject()
            val health = json.optJSONObject("health") ?: JSONObject()
            val measurementArray = health.optJSONArray("latest_measurements") ?: JSONArray()
            // Array entries that are not JSON objects are dropped, so the resulting list can be
            // shorter than the array.
            val latestMeasurements = (0 until measurementArray.length())
                .mapNotNull { measurementArray.optJSONObject(it) }
                .mapNotNull { measurement ->
                    val modality = measurement.optString("modality")
                    val unit = measurement.optString("unit")
                    val values = measurement.optJSONObject("values") ?: JSONObject()
                    // Blood pressure renders as a pair: systolic 120, diastolic 80 and unit "mmHg"
                    // give "120/80 mmHg". Other readings use "value", or the whole values object
                    // as text when that key is absent. trim removes the trailing space when unit
                    // is empty.
                    val value = when {
                        values.has("systolic") && values.has("diastolic") ->
                            "${values.opt("systolic")}/${values.opt("diastolic")} $unit"
                        else -> "${values.opt("value") ?: values.toString()} $unit"
                    }.trim()
                    // Map known modality codes to display labels; otherwise fall back to the raw code
                    val modalityLabel = when (modality) {
                        "blood_glucose" -> "血糖"
                        "blood_uric_acid" -> "尿酸"
                        "blood_oxygen" -> "指尖血氧"
                        "blood_pressure" -> "血压"
                        "body_temperature" -> "体温"
                        "heart_rate" -> "心率"
                        else -> modality.ifBlank { "检测" }
                    }
                    AnalysisCaseMeasurement(
                        modalityLabel,
                        value,
                        measurement.optString("observed_at")
                    )
                }
            val recordArray = json.optJSONArray("medical_records") ?: JSONArray()
            // Each record becomes its trimmed summary, falling back to its record type and then to
            // a fixed default label when both are blank.
            val medicalRecords = (0 until recordArray.length())
                .mapNotNull { recordArray.optJSONObject(it) }
                .mapNotNull { record ->
                    record.optString("summary")
                        .trim()
                        .ifBlank { record.optString("record_type").ifBlank { "病例资料" } }
                        .takeIf { it.isNotEmpty() }
                }
            return AnalysisCaseOverview(
                profileName = profile.optString("name"),
                sex = profile.optString("sex"),
                ageYears = if (profile.isNull("age_years")) null else profile.optInt("age_years"),
                region = profile.optString("region"),
                chiefComplaint = questionnaire.optString("chief_complaint"),
                duration = questionnaire.optString("duration"),
                symptoms = questionnaire.optStringList("symptoms"),
                negatedSymptoms = questionnaire.optStringList("negated_symptoms"),
                supplementalSymptoms = questionnaire.optStringList("supplemental_symptoms"),
                medicalHistory = questionnaire.optString("medical_history"),
                medications = questionnaire.optString("medications"),
                allergies = questionnaire.optString("allergies"),
                menstrualNotes = questionnaire.optString("menstrual_notes"),
                measurementCount = health.optInt("measurement_count", latestMeasurements.size),
                latestMeasurements = latestMeasurements,
                medicalRecords = medicalRecords,
                priorAnalysisCount = json.optInt("prior_analysis_count", 0)
            )
        }
    }
}
