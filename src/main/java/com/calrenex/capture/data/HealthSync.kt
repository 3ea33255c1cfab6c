package com.calrenex.capture.data

import android.content.Context

class HealthSync(context: Context) {
    private val accountStore = AccountStore(context)
    private val preferences = AppPreferences(context)
    /**
     * The base URL is read once here; later preference changes need a new HealthSync.
     */
    private val apiClient = TongueApiClient(preferences.apiBaseUrl)

    val enabled: Boolean get() = preferences.healthSyncEnabled

    // Null when sync is off or a server address has been set; otherwise what the user must fix.
    fun configurationError(enabled: Boolean): String? =
        if (enabled && preferences.apiBaseUrl == normalizeApiBaseUrl("")) "尚未设置服务器地址，请先在设置中填写。" else null

    fun uploadObservation(profile: UserProfile, observation: HomeObservation): String {
        val session = session()
        // Runs before every upload so the remote profile id exists.
        val remoteProfileId = apiClient.ensureRemoteProfile(session.accessToken, profile)
        return apiClient.createObservation(session.accessToken, remoteProfileId, observation)
    }

    fun uploadConsultation(
        profile: UserProfile,
        questionnaire: HealthQuestionnaire,
        tongueCaptureIds: List<String>
    ): String {
        val session = session()
        val remoteProfileId = apiClient.ensureRemoteProfile(session.accessToken, profile)
        return apiClient.createConsultation(session.accessToken, remoteProfileId, questionnaire, tongueCaptureIds)
    }

    // Uses the stored session, or creates and stores an anonymous guest session for this installation.
    private fun session(): StoredAccount {
        val existing = accountStore.session()
        if (existing != null) return existing

        val guest = apiClient.createGuestSession(accountStore.installationId())
        accountStore.save(guest)
        // Re-reads the store instead of returning guest, so callers get the persisted session;
        // fails if saving did not take.
        return accountStore.session() ?: error("无法保存本机匿名会话")
    }
}
