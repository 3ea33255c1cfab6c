/*
 * Groups the questionnaire, chosen medical record ids and home observations that
 * runCaptureAnalysis passes to the analysis service.
 */
package com.calrenex.capture.ui

import com.calrenex.capture.data.HealthQuestionnaire
import com.calrenex.capture.data.HomeObservation

data class AnalysisWizardResult(
    val questionnaire: HealthQuestionnaire,
    val medicalRecordIds: List<String>,
    val observations: List<HomeObservation>,
)
