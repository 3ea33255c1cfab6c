/*
 * Keeps a signed-in account and a per-install identifier in a private SharedPreferences file. save
 * writes the fields of an ApiSession, session reads them back as a StoredAccount, and clear
 * removes only the account keys, so the installation id outlives sign-out.
 */
package com.calrenex.capture.data

import android.content.Context
import java.util.UUID

class AccountStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("tongue_account", Context.MODE_PRIVATE)

    fun session(): StoredAccount? {
        val token = preferences.getString(KEY_TOKEN, null).orEmpty()
        val userId = preferences.getString(KEY_USER_ID, null).orEmpty()
        val phone = preferences.getString(KEY_PHONE, null).orEmpty()
        // A missing or blank role falls back to "user", and a missing display name becomes empty.
        val role = preferences.getString(KEY_ROLE, "user").orEmpty().ifBlank { "user" }
        val displayName = preferences.getString(KEY_DISPLAY_NAME, "").orEmpty()
        // A session exists only when token, user id and phone are all non-blank; a stored token
        // with an empty phone yields null.
        return if (token.isNotBlank() && userId.isNotBlank() && phone.isNotBlank()) {
            StoredAccount(
                userId = userId,
                phone = phone,
                accessToken = token,
                role = role,
                displayName = displayName,
            )
        } else {
            null
        }
    }

    fun save(session: ApiSession) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // session() call right after already sees them.
        preferences.edit()
            .putString(KEY_TOKEN, session.accessToken)
            .putString(KEY_USER_ID, session.user.id)
            .putString(KEY_PHONE, session.user.phone)
            .putString(KEY_ROLE, session.user.role)
            .putString(KEY_DISPLAY_NAME, session.user.displayName)
            .apply()
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_PHONE)
            .remove(KEY_ROLE)
            .remove(KEY_DISPLAY_NAME)
            .apply()
    }

    /**
     * Returns the stored id, or on first call creates a random UUID and stores it, so later calls
     * return the same value.
     */
    fun installationId(): String {
        val existing = preferences.getString(KEY_INSTALLATION_ID, null).orEmpty()
        if (existing.isNotBlank()) return existing
        val created = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_INSTALLATION_ID, created).apply()
        return created
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_PHONE = "phone"
        const val KEY_ROLE = "role"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}
