/*
 * Sends one local capture through remote analysis on the IO dispatcher. It reuses the stored
 * session or creates and saves a guest session, then maps the capture's profile to a remote
 * profile id. It uploads the image only when no remote capture id is cached yet, requests the
 * analysis, and stores the result against the local record. The preference and account stores and
 * the API client are built again from the application context on each call, so each run reads the
 * current base URL and session.
 */
package com.calrenex.capture.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaptureAnalysisService(context: Context) {
    private val appContext = context.applicationContext

    suspend fun analyze(
        record: LocalCapture,
        questionnaire: HealthQuestionnaire? = null,
        includeHealthContext: Boolean = true,
        medicalRecordIds: List<String> = emptyList(),
        observations: List<HomeObservation> = emptyList(),
    ): ParsedTongueAnalysis = withContext(Dispatchers.IO) {
        val preferences = AppPreferences(appContext)
        val accountStore = AccountStore(appContext)
        val profileStore = UserProfileStore(appContext)
        val api = TongueApiClient(preferences.apiBaseUrl)
        // A new guest session is saved and then read back from the store, so a save that does not
        // persist stops here with an error instead of going on with an unstored token.
        val session = accountStore.session()
            ?: api.createGuestSession(accountStore.installationId()).also(accountStore::save).let {
                accountStore.session() ?: error("无法保存本机匿名分析会话")
            }
        val metadata = record.readMetadata()
        // This falls back to the active profile when no stored profile matches, as with the empty
        // profileId that unreadable metadata yields.
        val profile = profileStore.profiles().firstOrNull { it.id == metadata.profileId } ?: profileStore.activeProfile()
        val remoteProfileId = api.ensureRemoteProfile(session.accessToken, profile)
        // The cached remote id lets a repeated analysis of the same record skip a second upload.
        val remoteCaptureId = LocalCaptureStore.remoteCaptureId(record) ?: api.uploadCapture(
            token = session.accessToken,
            capture = record,
            notes = "APP 舌象智能分析",
        ).also { uploaded ->
            LocalCaptureStore.saveRemoteCaptureId(record, uploaded.id)
        }.id
        api.analyzeCapture(
            token = session.accessToken,
            captureId = remoteCaptureId,
            remoteProfileId = remoteProfileId,
            includeHealthContext = includeHealthContext,
            questionnaire = questionnaire,
            medicalRecordIds = medicalRecordIds,
            observations = observations,
        ).also { analysis ->
            LocalCaptureStore.saveIntelligentAnalysis(record, remoteCaptureId, analysis)
        }
    }
}
