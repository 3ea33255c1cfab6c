/*
 * Runs the doctor-consultation API calls on Dispatchers.IO after resolving which stored account to
 * use. session() reuses a stored patient account. If there is none, it creates and saves an
 * anonymous guest session, unless a signed-in patient is required, in which case it throws a 401
 * ApiException. submit uploads only those captures that have no cached remote id, records the new
 * ids, then creates the consultation. The consultation carries the active profile's remote id and
 * its stored questionnaire, with the doctor question replaced.
 */
package com.calrenex.capture.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConsultationService(context: Context) {
    private val appContext = context.applicationContext
    private val accountStore = AccountStore(appContext)
    private val preferences = AppPreferences(appContext)
    private val profileStore = UserProfileStore(appContext)
    private val healthStore = HealthDataStore(appContext)

    /**
     * A new client is built on each call from the apiBaseUrl value read at that moment.
     */
    private fun client() = TongueApiClient(preferences.apiBaseUrl)

    // Falls back to an anonymous guest session unless a signed-in patient account is required.
    private fun session(requireRealUser: Boolean = false): StoredAccount {
        val account = accountStore.session()
        // Doctor accounts are never reused here. Guest accounts are accepted only when
        // requireRealUser is false.
        if (account != null && !account.isDoctor && (!requireRealUser || !account.isGuest)) return account
        if (requireRealUser) {
            throw ApiException(401, "请先在“设置 → 账号设置”登录手机号账号后再发起问诊")
        }
        val guest = client().createGuestSession(accountStore.installationId())
        accountStore.save(guest)
        // The store is re-read after saving so the returned account is whatever the store actually
        // holds. If nothing was persisted, the call fails instead of returning an unsaved session.
        return accountStore.session() ?: error("无法保存本机匿名会话")
    }

    suspend fun doctors(): List<DoctorSummary> = withContext(Dispatchers.IO) {
        client().listDoctors(session().accessToken)
    }

    suspend fun history(): List<UserConsultation> = withContext(Dispatchers.IO) {
        val account = accountStore.session()
        // Guests, doctors and signed-out users get an empty history without any network call.
        if (account == null || account.isGuest || account.isDoctor) emptyList()
        else client().listMyConsultations(account.accessToken)
    }

    suspend fun submit(doctorId: String, message: String, captures: List<LocalCapture>): String =
        withContext(Dispatchers.IO) {
            val account = session(requireRealUser = true)
        val client = client()
        val profile = profileStore.activeProfile()
        val remoteProfileId = client.ensureRemoteProfile(account.accessToken, profile)
        // Captures that already have a cached remote id are not uploaded again. Each new upload's
        // id is saved right away, so a retry after a later failure skips captures that already
        // succeeded.
        val captureIds = captures.map { capture ->
            LocalCaptureStore.remoteCaptureId(capture)
                ?: client.uploadCapture(account.accessToken, capture, "APP 医生问诊资料")
                    .also { LocalCaptureStore.saveRemoteCaptureId(capture, it.id) }
                    .id
        }
            val questionnaire = healthStore.loadQuestionnaire(profile.id).copy(questionForDoctor = message.trim())
            client.createConsultation(account.accessToken, remoteProfileId, questionnaire, captureIds, doctorId)
        }
}
