/*
 * Groups three record lists together: medical records, analysis history and consultation history.
 */
package com.calrenex.capture.data

data class DoctorPatientArchive(
    val medicalRecords: List<DoctorMedicalRecord>,
    val analysisHistory: List<DoctorAnalysisHistory>,
    val consultationHistory: List<DoctorConsultationHistory>,
)
