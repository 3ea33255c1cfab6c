/*
 * Runs the analysis service on a capture with the wizard's inputs and writes the outcome into
 * Compose state holders that the caller observes.
 */
package com.calrenex.capture.ui

import androidx.compose.runtime.MutableState
import com.calrenex.capture.data.CaptureAnalysisService
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.ParsedTongueAnalysis
import java.io.File

internal suspend fun runCaptureAnalysis(
    service: CaptureAnalysisService,
    capture: LocalCapture,
    wizardResult: AnalysisWizardResult,
    analysisInProgress: MutableState<Boolean>,
    analysisResult: MutableState<ParsedTongueAnalysis?>,
    analysisImageFile: MutableState<File?>,
    analysisError: MutableState<String?>,
) {
    // runCatching turns any thrown exception, cancellation included, into a failure value instead
    // of letting it propagate.
    val analysis = runCatching {
        service.analyze(
            capture,
            wizardResult.questionnaire,
            true,
            wizardResult.medicalRecordIds,
            wizardResult.observations,
        )
    }

    // This flag is cleared on both paths before the result or error is published, so the
    // in-progress state ends either way.
    analysisInProgress.value = false

    analysis.onSuccess { stored ->
        analysisResult.value = stored
        // The result is paired with the capture's display image rather than its raw image file.
        analysisImageFile.value = capture.displayImageFile
    }
    analysis.onFailure { failure ->
        analysisError.value = failure.message ?: "智能分析失败，请稍后重试"
    }
}
