/*
 * One labelled measurement: its value and observation time, both held as plain strings.
 */
package com.calrenex.capture.data

data class AnalysisCaseMeasurement(
    val label: String,
    val valueText: String,
    val observedAt: String,
)
