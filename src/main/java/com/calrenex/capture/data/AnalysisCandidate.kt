/*
 * A named candidate with a confidence text plus supporting and opposing evidence lists.
 */
package com.calrenex.capture.data

data class AnalysisCandidate(
    val name: String,
    val confidence: String,
    val evidence: List<String>,
    val counterEvidence: List<String>,
)
