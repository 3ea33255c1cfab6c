/*
 * Checks, without any UI, the storage rules behind the settings screens. These cover how API base
 * URLs are normalized, when AccountStore accepts a saved session, how UserProfile parses
 * incomplete JSON, and how deleting profiles moves the active one.
 */
package com.calrenex.capture.settings

import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.ApiSession
import com.calrenex.capture.data.ApiUser
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.ProfileSex
import com.calrenex.capture.data.UserProfile
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.normalizeApiBaseUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun apiBaseUrlIsNormalized() {
        assertEquals("https://api.example/tongue-health/", normalizeApiBaseUrl("  "))
        assertEquals("http://192.168.1.5:8000/", normalizeApiBaseUrl(" 192.168.1.5:8000 "))
        assertEquals("https://host/api/", normalizeApiBaseUrl("https://host/api/"))
        val prefs = AppPreferences(context)
        prefs.apiBaseUrl = "10.0.2.2:8000/v"
        assertEquals("http://10.0.2.2:8000/v/", prefs.apiBaseUrl)
        prefs.clearSavedApiBaseUrl()
        assertEquals("https://api.example/tongue-health/", prefs.apiBaseUrl)
    }

    @Test
    fun sessionNeedsTokenUserAndPhone() {
        val store = AccountStore(context)
        // The installation id is read before any session exists, and is checked again after
        // clear() to show it survives.
        val installation = store.installationId()
        // A session with an empty phone is not returned. An empty role comes back as "user".
        store.save(ApiSession("token", ApiUser("u1", "", "user")))
        assertNull(store.session())
        store.save(ApiSession("token", ApiUser("u1", "13800000001", "")))
        assertEquals("user", store.session()?.role)
        store.clear()
        assertNull(store.session())
        assertEquals(installation, store.installationId())
    }

    @Test
    fun profileJsonDefaults() {
        val empty = UserProfile.fromJson(JSONObject())
        assertEquals(listOf("", "未命名使用者", ProfileSex.UNSET), listOf(empty.id, empty.name, empty.sex))
        // An unknown sex becomes UNSET, and age 0, a negative height and a JSON null weight all
        // become null.
        val odd = UserProfile.fromJson(JSONObject().put("sex", "OTHER").put("age_years", 0).put("height_cm", -1).put("weight_kg", JSONObject.NULL))
        assertEquals(listOf(ProfileSex.UNSET, null, null, null), listOf(odd.sex, odd.ageYears, odd.heightCm, odd.weightKg))
        val full = UserProfile("p1", "本人", ProfileSex.MALE, 40, 175.5f, 70.2f, "杭州", "无")
        // A fully filled profile comes back equal after a toJson/fromJson round trip.
        assertEquals(full, UserProfile.fromJson(full.toJson()))
    }

    @Test
    fun deletingAProfileMovesTheActiveOneOnlyWhenItWasActive() {
        val store = UserProfileStore(context)
        val first = store.activeProfile()
        val second = store.create("小林")
        val third = store.create("小王")
        store.setActiveProfile(second.id)
        // Deleting a profile that isn't active leaves the active one alone. Deleting the active
        // one makes the first profile active again, and deleting that first profile, now the only
        // one, returns false.
        assertTrue(store.delete(third.id))
        assertEquals(second.id, store.activeProfile().id)
        assertTrue(store.delete(second.id))
        assertEquals(first.id, store.activeProfile().id)
        assertFalse(store.delete(first.id))
    }
}
