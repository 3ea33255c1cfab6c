package com.calrenex.capture.ui

import androidx.compose.runtime.MutableState
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthQuestionnaire
import com.calrenex.capture.data.HealthSync
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.UserProfile

/**
 * Uploads the home observations that have no remote id yet, then the questionnaire
 * consultation together with the remote ids of the tongue captures. Returns how many
 * observation uploads failed; a failing consultation upload throws.
 */
internal suspend fun submitHealthData(
    sync: HealthSync,
    profile: UserProfile,
    updated: HealthQuestionnaire,
    tongueCaptures: List<LocalCapture>,
    observations: MutableState<List<HomeObservation>>,
    store: HealthDataStore,
): Int {
    var failed = 0
    for (observation in observations.value.filter { it.remoteId == null }) {
        // A failed upload or save adds to the counter and the loop continues, so one bad
        // observation never blocks the rest.
        runCatching { store.saveObservation(observation.copy(remoteId = sync.uploadObservation(profile, observation))) }
            .onFailure { failed++ }
    }
    // Captures without a remote id are silently left out.
    val remoteCaptureIds = tongueCaptures.mapNotNull { LocalCaptureStore.remoteCaptureId(it) }
    // Runs even when observation uploads failed; its exception propagates uncaught.
    sync.uploadConsultation(profile, updated, remoteCaptureIds)
    return failed
}
