/*
 * A lighter consultation record than the detail type, leaving out patient, observation and capture
 * data.
 */
package com.calrenex.capture.data

data class DoctorConsultationHistory(
    val id: String,
    val status: String,
    val question: String,
    val doctorAdvice: String,
    val createdAt: String
)
