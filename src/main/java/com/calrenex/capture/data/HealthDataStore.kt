/*
 * Persists each profile's health questionnaire and its home observations as JSON strings in one
 * private SharedPreferences file, and writes consultation draft files. Keys are a fixed prefix
 * plus the profile id, so profiles never share entries. Both observation writers re-read the
 * stored list through observations() before persisting, so they work on the latest saved array.
 * Loaders return empty values instead of throwing when data is absent or malformed.
 */
package com.calrenex.capture.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class HealthDataStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Writes use apply(), so the in-memory values update at once while the disk write happens in
     * the background.
     */
    private val preferences: SharedPreferences = appContext.getSharedPreferences("tongue_health_questionnaires", Context.MODE_PRIVATE)

    fun loadQuestionnaire(profileId: String): HealthQuestionnaire {
        // No stored entry yields a blank questionnaire carrying only the profile id, and malformed
        // JSON below yields the same through getOrDefault.
        val raw = preferences.getString("questionnaire_$profileId", null) ?: return HealthQuestionnaire(profileId = profileId)
        return runCatching {
            val json = JSONObject(raw)
            // A missing key becomes an empty set, and repeated entries collapse, so a symptom
            // listed twice loads once.
            fun arrayToSet(key: String): Set<String> {
                val array = json.optJSONArray(key) ?: JSONArray()
                return buildSet { for (index in 0 until array.length()) add(array.optString(index)) }
            }
            HealthQuestionnaire(
                profileId = profileId,
                chiefComplaint = json.optString("chief_complaint"),
                duration = json.optString("duration"),
                symptoms = arrayToSet("symptoms"),
                negatedSymptoms = arrayToSet("negated_symptoms"),
                supplementalSymptoms = arrayToSet("supplemental_symptoms"),
                medicalHistory = json.optString("medical_history"),
                medications = json.optString("medications"),
                allergies = json.optString("allergies"),
                menstrualNotes = json.optString("menstrual_notes"),
                questionForDoctor = json.optString("question_for_doctor"),
                updatedAt = json.optString("updated_at"),
                name = json.optString("name"), gender = json.optString("gender"),
                birthDate = json.optString("birth_date"), age = json.optString("age"),
                heightCm = json.optString("height_cm"), weightKg = json.optString("weight_kg"), bmi = json.optString("bmi"),
                edemaResistance = json.optString("edema_resistance"), ethnicity = json.optString("ethnicity"),
                birthPlace = json.optString("birth_place"), workplace = json.optString("workplace"),
                occupation = json.optString("occupation"), residence = json.optString("residence"), phone = json.optString("phone"),
                visitType = json.optString("visit_type"), onsetTime = json.optString("onset_time"),
                mainSymptoms = json.optStringList("main_symptoms"), pastHistory = json.optStringList("past_history"),
                familyHistory = json.optStringList("family_history"), currentDrugs = json.optStringList("current_drugs"),
                previousDrugs = json.optStringList("previous_drugs"),
                patientPromiseConfirmed = json.optString("patient_promise_confirmed"),
                patientPinyinSignature = json.optString("patient_pinyin_signature"), completedAt = json.optString("completed_at"),
            )
        }.getOrDefault(HealthQuestionnaire(profileId = profileId))
    }

    fun saveQuestionnaire(questionnaire: HealthQuestionnaire) {
        // The stored copy always gets a fresh updatedAt, overriding the caller's value, while the
        // passed object is left unchanged.
        val saved = questionnaire.copy(updatedAt = Instant.now().toString())
        preferences.edit().putString("questionnaire_${questionnaire.profileId}", saved.toJson().toString()).apply()
    }

    fun observations(profileId: String): List<HomeObservation> {
        // A missing key or unparsable array gives an empty list, and results come back newest
        // first by observedAt.
        val raw = preferences.getString("observations_$profileId", "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { HomeObservation.fromJson(array.getJSONObject(it)) }
        }.getOrDefault(emptyList()).sortedByDescending { it.observedAt }
    }

    fun saveObservation(observation: HomeObservation) {
        // Works as an upsert: any stored entry with the same id is dropped before the new one is
        // added, and only the 100 newest are kept, so a 101st observation pushes out the oldest.
        val updated = (observations(observation.profileId).filterNot { it.id == observation.id } + observation)
            .sortedByDescending { it.observedAt }
            .take(100)
        persistObservations(observation.profileId, updated)
    }

    fun deleteObservation(profileId: String, observationId: String) {
        persistObservations(profileId, observations(profileId).filterNot { it.id == observationId })
    }

    fun createConsultationDraft(
        profile: UserProfile,
        questionnaire: HealthQuestionnaire,
        observations: List<HomeObservation>,
        tongueCaptures: List<LocalCapture>,
    ): File {
        // Drafts go under filesDir/consultations, named by profile id and creation millis, so each
        // call makes a new file unless two drafts for one profile share a millisecond.
        val directory = File(appContext.filesDir, "consultations").apply { mkdirs() }
        val createdAt = Instant.now()
        val output = File(directory, "consultation_${profile.id}_${createdAt.toEpochMilli()}.json")
        // The questionnaire is stamped with the draft's creation time, and doctor_advice is
        // written as an explicit JSON null.
        val document = JSONObject()
            .put("schema_version", "health-consultation-draft/1.0")
            .put("created_at", createdAt.toString())
            .put("status", "draft_for_doctor")
            .put("profile", profile.toJson())
            .put("questionnaire", questionnaire.copy(updatedAt = createdAt.toString()).toJson())
            .put("tongue_captures", JSONArray().apply {
                // Only the first 10 captures in the given order are included, each recorded by
                // file names rather than contents, with an absent tongue image written as JSON
                // null.
                tongueCaptures.take(10).forEach { capture ->
                    val metadata = capture.readMetadata()
                    put(JSONObject().put("metadata_file", capture.metadataFile.name).put("image_file", capture.imageFile.name)
                        .put("tongue_image_file", capture.tongueImageFile?.name ?: JSONObject.NULL).put("created_at", metadata.createdAt.toString()).put("quality", metadata.modelStatus))
                }
            })
            .put("home_observations", JSONArray().apply { observations.forEach { put(it.toJson()) } })
            .put("doctor_advice", JSONObject.NULL)
        output.writeText(document.toString(2), Charsets.UTF_8)
        return output
    }

    private fun persistObservations(profileId: String, items: List<HomeObservation>) {
        val array = JSONArray().apply { items.forEach { put(it.toJson()) } }
        preferences.edit().putString("observations_$profileId", array.toString()).apply()
    }
}

/**
 * Fixed list of sixteen symptom labels.
 */
val HEALTH_SYMPTOM_OPTIONS = listOf(
    "疲倦乏力", "睡眠不佳", "口干", "口苦", "食欲下降", "腹胀", "大便异常", "小便异常",
    "怕冷", "怕热", "容易出汗", "情绪紧张", "心悸", "头晕", "疼痛", "月经相关",
)

/**
 * Renders an ISO-8601 instant as month-day hour:minute in the device time zone, and returns any
 * string Instant.parse rejects unchanged.
 */
fun formatHealthObservationTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("MM-dd HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault(value)

/**
 * Whole values drop the decimal part and others keep one rounded decimal, so 3.0 gives 3 and 2.46
 * gives 2.5, with the separator set by the default locale.
 */
fun Double.trimNumber(): String = if (this % 1.0 == 0.0) toInt().toString() else "%.1f".format(this)
