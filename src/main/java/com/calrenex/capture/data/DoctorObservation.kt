/*
 * One observation reading, with its values, unit, source and time all held as plain strings.
 */
package com.calrenex.capture.data

data class DoctorObservation(
    val modality: String,
    val values: String,
    val unit: String,
    val source: String,
    val note: String,
    val observedAt: String,
)
