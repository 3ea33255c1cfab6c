package com.calrenex.capture.ui

import androidx.compose.runtime.MutableState
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthSync
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncHistoricalObservations(
    store: HealthDataStore,
    profile: UserProfile,
    syncingObservations: MutableState<Boolean>,
    observationsNeedingSync: List<HomeObservation>,
    healthSync: HealthSync,
    observations: MutableState<List<HomeObservation>>,
    syncMessage: MutableState<String?>
) {
    syncingObservations.value = true
    var failed = 0
    withContext(Dispatchers.IO) {
        // Each observation is tried alone; a failure is counted and the loop continues.
        observationsNeedingSync.forEach { observation ->
            runCatching {
                val message = healthSync.uploadObservation(profile, observation)
                // Saved only after the upload returns, so a failed upload leaves the stored copy
                // unchanged.
                store.saveObservation(observation.copy(remoteId = message))
            }.onFailure {
                failed += 1
            }
        }
    }
    syncingObservations.value = false
    // Reloaded from the store to show the saved remote ids.
    observations.value = store.observations(profile.id)
    // An empty list reports completion.
    syncMessage.value = if (failed == 0) {
        "历史检测数据已同步完成。"
    } else {
        "有 $failed 条同步失败，可关闭后重新开启重试。"
    }
}
