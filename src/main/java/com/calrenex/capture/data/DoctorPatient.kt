/*
 * Patient profile in which only age, height and weight may be null.
 */
package com.calrenex.capture.data

data class DoctorPatient(
    val name: String,
    val phone: String,
    val sex: String,
    val ageYears: Int?,
    val heightCm: Double?,
    val weightKg: Double?,
    val region: String,
    val notes: String,
)
