/*
 * Holds one doctor inbox entry and builds it from a JSON object, mapping the snake_case keys to
 * properties.
 */
package com.calrenex.capture.data

import org.json.JSONObject

data class DoctorInboxItem(
    val id: String,
    val status: String,
    val question: String,
    val patientName: String,
    val patientPhone: String,
    val patientSex: String,
    val patientAge: Int?,
    val doctorAdvice: String,
    val unread: Boolean,
    val tongueCaptureCount: Int,
    val createdAt: String,
) {
    companion object {
        /**
         * Missing keys fall back to defaults: strings become empty, counts become 0, status
         * becomes "submitted" and unread becomes false. An absent or JSON-null patient_age gives
         * null instead of optInt's 0.
         */
        fun fromJson(json: JSONObject): DoctorInboxItem = DoctorInboxItem(
            id = json.optString("id"),
            status = json.optString("status", "submitted"),
            question = json.optString("question"),
            patientName = json.optString("patient_name"),
            patientPhone = json.optString("patient_phone"),
            patientSex = json.optString("patient_sex"),
            patientAge = if (json.isNull("patient_age")) null else json.optInt("patient_age"),
            doctorAdvice = json.optString("doctor_advice"),
            unread = json.optBoolean("unread", false),
            tongueCaptureCount = json.optInt("tongue_capture_count"),
            createdAt = json.optString("created_at"),
        )
    }
}
