/*
 * Holds one stored analysis result, linked to its capture through captureId.
 */
package com.calrenex.capture.data

data class DoctorAnalysisHistory(
    val id: String,
    val captureId: String,
    val diagnoses: String,
    val summary: String,
    val modelName: String,
    val createdAt: String
)
