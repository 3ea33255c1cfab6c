package com.calrenex.capture.data

import org.json.JSONObject

/** One of the signed-in user's consultations, as v1/health/consultations lists it. */
data class UserConsultation(
    val id: String,
    val status: String,
    val doctorName: String,
    val question: String,
    val reply: String,
    val createdAt: String,
) {
    val answered: Boolean get() = reply.isNotBlank() || status == "answered"

    companion object {
        fun fromJson(json: JSONObject): UserConsultation = UserConsultation(
            id = json.optString("id"),
            status = json.optString("status", "submitted"),
            doctorName = json.optString("doctor_name"),
            question = json.optString("question"),
            reply = json.optString("doctor_advice"),
            createdAt = json.optString("created_at"),
        )
    }
}
