/*
 * Groups one consultation's fields with its patient, observations, captures and archive into a
 * single immutable value, with questionnaire answers kept as string-to-string pairs.
 */
package com.calrenex.capture.data

data class DoctorConsultationDetail(
    val id: String,
    val status: String,
    val question: String,
    val questionnaire: Map<String, String>,
    val doctorAdvice: String,
    val createdAt: String,
    val patient: DoctorPatient,
    val observations: List<DoctorObservation>,
    val captures: List<DoctorCapture>,
    val archive: DoctorPatientArchive
)
