/*
 * Keeps every profile as one JSON array string in private SharedPreferences, next to the id of the
 * active profile. Each public call rereads and reparses that array through profiles(), which seeds
 * a default profile when nothing readable is stored, so callers never see an empty list. All list
 * writes go through persist, which stores the list and the active id together.
 */
package com.calrenex.capture.data

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID
import org.json.JSONArray

class UserProfileStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("tongue_user_profiles", Context.MODE_PRIVATE)

    fun profiles(): List<UserProfile> {
        val saved = runCatching {
            val rows = JSONArray(preferences.getString(KEY_PROFILES, "[]"))
            (0 until rows.length()).map { UserProfile.fromJson(rows.getJSONObject(it)) }
        }.getOrDefault(emptyList())
        if (saved.isNotEmpty()) return saved
        // No stored profiles yet (or unreadable data): seed a default one and make it active.
        val seed = UserProfile(id = UUID.randomUUID().toString(), name = "本人")
        persist(listOf(seed), seed.id)
        return listOf(seed)
    }

    fun activeProfile(): UserProfile {
        val all = profiles()
        val activeId = preferences.getString(KEY_ACTIVE_PROFILE, null)
        // Falls back to the first profile when no active id is stored or the stored id no longer
        // matches a profile; first() cannot throw here because profiles() never returns an empty
        // list.
        return all.firstOrNull { it.id == activeId } ?: all.first()
    }

    fun setActiveProfile(profileId: String) {
        if (profiles().any { it.id == profileId }) {
            preferences.edit().putString(KEY_ACTIVE_PROFILE, profileId).apply()
        }
    }

    fun save(profile: UserProfile, makeActive: Boolean = false): UserProfile {
        val updated = profile.copy(updatedAt = Instant.now().toString())
        val all = profiles().toMutableList()
        val index = all.indexOfFirst { it.id == updated.id }
        // Profiles match by id only: an existing one is replaced in place, keeping list order,
        // otherwise the new one is appended at the end.
        if (index >= 0) all[index] = updated else all += updated
        // Without makeActive, the currently stored active id is kept as long as that profile is
        // still in the list.
        persist(all, if (makeActive) updated.id else activeProfileId(all))
        return updated
    }

    fun create(name: String): UserProfile {
        val created = UserProfile(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { "新使用者" },
        )
        // Saved without makeActive, so creating a profile does not switch which profile is active.
        save(created)
        return created
    }

    fun delete(profileId: String): Boolean {
        val all = profiles()
        // Refuses to remove the last remaining profile or an id that is not stored, so the
        // persisted list always keeps at least one entry.
        if (all.size <= 1 || all.none { it.id == profileId }) return false
        val remaining = all.filterNot { it.id == profileId }
        // The active id is kept, unless the deleted profile was active: then the first remaining
        // profile becomes active.
        persist(remaining, activeProfileId(remaining))
        return true
    }

    private fun activeProfileId(all: List<UserProfile>): String {
        val current = preferences.getString(KEY_ACTIVE_PROFILE, null)
        // The list must be non-empty, since first() throws otherwise; save and delete only pass
        // lists with at least one profile.
        return all.firstOrNull { it.id == current }?.id ?: all.first().id
    }

    private fun persist(all: List<UserProfile>, activeId: String) {
        val rows = JSONArray()
        all.forEach { rows.put(it.toJson()) }
        // Both keys go through one editor, so the list and the active id are applied together;
        // apply writes to disk in the background, but later reads in this process see the new
        // values at once.
        preferences.edit()
            .putString(KEY_PROFILES, rows.toString())
            .putString(KEY_ACTIVE_PROFILE, activeId)
            .apply()
    }

    private companion object {
        const val KEY_PROFILES = "profiles"
        const val KEY_ACTIVE_PROFILE = "active_profile"
    }
}
