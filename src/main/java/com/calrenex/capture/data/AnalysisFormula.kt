/*
 * Holds one named formula with its component list, usage text and note.
 */
package com.calrenex.capture.data

data class AnalysisFormula(
    val name: String,
    val composition: List<String>,
    val usage: String,
    val note: String
)
