/*
 * Immutable description of one uploaded medical document and its summary text.
 */
package com.calrenex.capture.data

data class DoctorMedicalRecord(
    val id: String,
    val recordType: String,
    val originalName: String,
    val summary: String,
    val createdAt: String,
)
