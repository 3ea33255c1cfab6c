/*
 * Holds one named result: a nullable value, reference text and status.
 */
package com.calrenex.capture.data

data class AnalysisIndex(
    val name: String,
    val value: Double?,
    val reference: String,
    val status: String,
)
