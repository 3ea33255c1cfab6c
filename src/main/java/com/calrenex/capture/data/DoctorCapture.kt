/*
 * Describes one image capture, with its latest parsed analysis, which is null when absent.
 */
package com.calrenex.capture.data

data class DoctorCapture(
    val id: String,
    val imageUrl: String,
    val angle: String,
    val createdAt: String,
    val latestAnalysis: ParsedTongueAnalysis?
)
