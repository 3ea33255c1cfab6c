package com.calrenex.capture.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blank strings and empty sets mean unanswered; only profileId is required.
 */
data class HealthQuestionnaire(
    val profileId: String,
    val chiefComplaint: String = "",
    val duration: String = "",
    val symptoms: Set<String> = emptySet(),
    val negatedSymptoms: Set<String> = emptySet(),
    val supplementalSymptoms: Set<String> = emptySet(),
    val medicalHistory: String = "",
    val medications: String = "",
    val allergies: String = "",
    val menstrualNotes: String = "",
    val questionForDoctor: String = "",
    val updatedAt: String = ""
) {
    /**
     * Sets become JSON arrays in iteration order. A blank updatedAt becomes the current instant on
     * each call, so repeated calls can produce different timestamps.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("profile_id", profileId)
        .put("chief_complaint", chiefComplaint)
        .put("duration", duration)
        .put("symptoms", JSONArray(symptoms.toList()))
        .put("negated_symptoms", JSONArray(negatedSymptoms.toList()))
        .put("supplemental_symptoms", JSONArray(supplementalSymptoms.toList()))
        .put("medical_history", medicalHistory)
        .put("medications", medications)
        .put("allergies", allergies)
        .put("menstrual_notes", menstrualNotes)
        .put("question_for_doctor", questionForDoctor)
        .put("updated_at", updatedAt.ifBlank { Instant.now().toString() })
}
