/*
 * Stores app settings in one private SharedPreferences file: feature toggles, the API address and
 * white-balance calibration. Every setter writes with apply(), so later reads see the change at
 * once. The API address is normalized both when it is written and when it is read. White-balance
 * gains live in slots 0 to 3, and the selected slot index decides which one whiteBalanceProfile()
 * returns.
 */
package com.calrenex.capture.data

import android.content.Context
import com.calrenex.capture.BuildConfig

class AppPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "tongue_health_preferences",
        Context.MODE_PRIVATE
    )

    var voiceGuidanceEnabled: Boolean
        get() = preferences.getBoolean(KEY_VOICE_GUIDANCE, true)
        set(value) = preferences.edit().putBoolean(KEY_VOICE_GUIDANCE, value).apply()

    var autoCaptureEnabled: Boolean
        get() = preferences.getBoolean(KEY_AUTO_CAPTURE, true)
        set(value) = preferences.edit().putBoolean(KEY_AUTO_CAPTURE, value).apply()

    /**
     * A missing entry is read as an empty string, which normalizeApiBaseUrl replaces with the
     * build default.
     */
    var apiBaseUrl: String
        get() = normalizeApiBaseUrl(
            preferences.getString(KEY_API_BASE_URL, null).orEmpty()
        )
        set(value) = preferences.edit()
            .putString(KEY_API_BASE_URL, normalizeApiBaseUrl(value))
            .apply()

    /** Drops the saved address, so apiBaseUrl reads the default again. */
    fun clearSavedApiBaseUrl() = preferences.edit().remove(KEY_API_BASE_URL).apply()

    /**
     * Chooses the label by whether any address is stored, even one equal to the default.
     */
    fun activeApiLabel(): String =
        if (preferences.contains(KEY_API_BASE_URL)) "自定义服务地址" else "服务地址"

    var healthSyncEnabled: Boolean
        get() = preferences.getBoolean(KEY_HEALTH_SYNC, true)
        set(value) = preferences.edit().putBoolean(KEY_HEALTH_SYNC, value).apply()

    var whiteBalanceMode: WhiteBalanceMode
        get() = try {
            WhiteBalanceMode.valueOf(preferences.getString(KEY_WHITE_BALANCE_MODE, WhiteBalanceMode.OFF.name)!!)
        } catch (_: Throwable) {
            WhiteBalanceMode.OFF
        }
        set(value) = preferences.edit().putString(KEY_WHITE_BALANCE_MODE, value.name).apply()

    /**
     * Out-of-range indexes are clamped on both read and write.
     */
    var whiteBalancePresetSlot: Int
        get() = preferences.getInt(KEY_WHITE_BALANCE_PRESET_SLOT, 0).coerceIn(0, 3)
        set(value) = preferences.edit().putInt(KEY_WHITE_BALANCE_PRESET_SLOT, value.coerceIn(0, 3)).apply()

    fun whiteBalanceProfile(): WhiteBalanceProfile? =
        whiteBalanceProfile(whiteBalancePresetSlot)

    /**
     * A slot only counts when all three gains and a non-blank timestamp exist. NaN marks a missing
     * float, so any gap gives null.
     */
    fun whiteBalanceProfile(slot: Int): WhiteBalanceProfile? {
        val safeSlot = slot.coerceIn(0, 3)
        val red = preferences.getFloat("${KEY_WHITE_RED_GAIN}_$safeSlot", Float.NaN)
        val green = preferences.getFloat("${KEY_WHITE_GREEN_GAIN}_$safeSlot", Float.NaN)
        val blue = preferences.getFloat("${KEY_WHITE_BLUE_GAIN}_$safeSlot", Float.NaN)
        val calibratedAt = preferences.getString("${KEY_WHITE_CALIBRATED_AT}_$safeSlot", null)
        return if (red.isNaN() || green.isNaN() || blue.isNaN() || calibratedAt.isNullOrBlank()) {
            null
        } else {
            WhiteBalanceProfile(red, green, blue, calibratedAt)
        }
    }

    fun whiteBalanceProfiles(): List<WhiteBalanceProfile?> =
        (0 until WHITE_BALANCE_PRESET_COUNT).map { whiteBalanceProfile(it) }

    /**
     * All four values are written in one edit. An out-of-range slot is clamped, so slot 7 lands in
     * slot 3.
     */
    fun saveWhiteBalanceProfile(profile: WhiteBalanceProfile, slot: Int = whiteBalancePresetSlot) {
        val safeSlot = slot.coerceIn(0, 3)
        preferences.edit()
            .putFloat("${KEY_WHITE_RED_GAIN}_$safeSlot", profile.redGain)
            .putFloat("${KEY_WHITE_GREEN_GAIN}_$safeSlot", profile.greenGain)
            .putFloat("${KEY_WHITE_BLUE_GAIN}_$safeSlot", profile.blueGain)
            .putString("${KEY_WHITE_CALIBRATED_AT}_$safeSlot", profile.calibratedAt)
            .apply()
    }

    private companion object {
        const val KEY_VOICE_GUIDANCE = "voice_guidance"
        const val KEY_AUTO_CAPTURE = "auto_capture"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_HEALTH_SYNC = "health_sync_enabled"
        const val KEY_WHITE_BALANCE_MODE = "white_balance_mode"
        const val KEY_WHITE_BALANCE_PRESET_SLOT = "white_balance_preset_slot"

        // Per-slot keys are built as "<prefix>_<slot>".
        const val KEY_WHITE_RED_GAIN = "white_red_gain"
        const val KEY_WHITE_GREEN_GAIN = "white_green_gain"
        const val KEY_WHITE_BLUE_GAIN = "white_blue_gain"
        const val KEY_WHITE_CALIBRATED_AT = "white_calibrated_at"
    }
}

fun normalizeApiBaseUrl(value: String, fallback: String = BuildConfig.API_BASE_URL): String {
    val candidate = value.trim().ifBlank { fallback.trim() }
    val withScheme = if ("://" in candidate) candidate else "http://$candidate"
    return if (withScheme.endsWith('/')) withScheme else "$withScheme/"
}
