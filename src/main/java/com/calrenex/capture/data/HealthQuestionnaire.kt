/*
 * Holds one profile's health questionnaire answers and turns them into a JSON object with
 * snake_case keys. Every field except the profile id has an empty default, so a questionnaire can
 * start from just the id and be filled in step by step with copy. Symptom sets keep answers
 * unique, while the list fields keep order and repeats. toJson is the only behaviour here and
 * reads the fields without changing them.
 */
package com.calrenex.capture.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, two questionnaires with the same field values are equal, and copy replaces only
 * the named fields, leaving the rest untouched.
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
    val updatedAt: String = "",
    // Hospital-style fields edited on the health screen; lists are split words.
    val name: String = "",
    val gender: String = "",
    val birthDate: String = "",
    val age: String = "",
    val heightCm: String = "",
    val weightKg: String = "",
    val bmi: String = "",
    val edemaResistance: String = "",
    val ethnicity: String = "",
    val birthPlace: String = "",
    val workplace: String = "",
    val occupation: String = "",
    val residence: String = "",
    val phone: String = "",
    val visitType: String = "",
    val onsetTime: String = "",
    val mainSymptoms: List<String> = emptyList(),
    val pastHistory: List<String> = emptyList(),
    val familyHistory: List<String> = emptyList(),
    val currentDrugs: List<String> = emptyList(),
    val previousDrugs: List<String> = emptyList(),
    val patientPromiseConfirmed: String = "",
    val patientPinyinSignature: String = "",
    val completedAt: String = ""
) {
    /**
     * Every key is always written, even when its value is empty, and empty sets or lists become
     * empty JSON arrays. Sets are turned into lists first, so their array order follows the set's
     * iteration order. A blank or whitespace-only updatedAt is replaced by the current instant in
     * ISO-8601 form at call time, so two calls can give different timestamps. completedAt is never
     * filled in this way and is written as stored.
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
        .put("name", name).put("gender", gender).put("birth_date", birthDate).put("age", age)
        .put("height_cm", heightCm).put("weight_kg", weightKg).put("bmi", bmi).put("edema_resistance", edemaResistance)
        .put("ethnicity", ethnicity).put("birth_place", birthPlace).put("workplace", workplace)
        .put("occupation", occupation).put("residence", residence).put("phone", phone)
        .put("visit_type", visitType).put("onset_time", onsetTime).put("main_symptoms", JSONArray(mainSymptoms))
        .put("past_history", JSONArray(pastHistory)).put("family_history", JSONArray(familyHistory))
        .put("current_drugs", JSONArray(currentDrugs)).put("previous_drugs", JSONArray(previousDrugs))
        .put("patient_promise_confirmed", patientPromiseConfirmed)
        .put("patient_pinyin_signature", patientPinyinSignature).put("completed_at", completedAt)
}
