/*
 * Holds one health reading for a profile and converts it to and from JSON. toJson writes the
 * fields under snake_case keys, with the lower-cased type name under "modality", and adds fixed
 * device, quality and capture_context blocks that mark the reading as user-entered. fromJson reads
 * the same keys back and ignores those blocks. displayValue formats the reading for display.
 */
package com.calrenex.capture.data

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

data class HomeObservation(
    val id: String,
    val profileId: String,
    val type: HealthObservationType,
    val primaryValue: Double,
    val secondaryValue: Double? = null,
    val source: String = "手动录入",
    val note: String = "",
    val observedAt: String = Instant.now().toString(),
    val remoteId: String? = null,
) {
    /**
     * Blood pressure with a secondary value shows both numbers truncated to integers, so 120.7 and
     * 80.2 give "120/80" plus the unit; every other case shows only the primary value through
     * trimNumber.
     */
    val displayValue: String
        get() = if (type == HealthObservationType.BLOOD_PRESSURE && secondaryValue != null) {
            "${primaryValue.toInt()}/${secondaryValue.toInt()} ${type.unit}"
        } else {
            "${primaryValue.trimNumber()} ${type.unit}"
        }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("profile_id", profileId)
        .put("modality", type.name.lowercase())
        .put("display_name", type.label)
        .put("primary_value", primaryValue)
        .put("secondary_value", secondaryValue ?: JSONObject.NULL)
        .put("unit", type.unit)
        .put("source", source)
        .put("note", note)
        .put("observed_at", observedAt)
        .put("remote_id", remoteId ?: JSONObject.NULL)
        .put(
            "device",
            JSONObject()
                .put("device_id", "manual-entry")
                .put("device_type", "manual")
                .put("manufacturer", "")
                .put("model", "")
                .put("firmware_version", "")
                .put("connection", "manual")
                .put("protocol_version", "manual/1"),
        )
        .put(
            "quality",
            JSONObject()
                .put("source_type", "user_entered")
                .put("verification_status", "unverified"),
        )
        .put(
            "capture_context",
            JSONObject()
                .put("entry_mode", "android_health_screen"),
        )

    companion object {
        // Missing fields fall back to defaults: a fresh random UUID for id, 0.0 for the primary
        // value, and the current instant for observedAt.
        fun fromJson(json: JSONObject): HomeObservation = HomeObservation(
            id = json.optString("id", UUID.randomUUID().toString()),
            profileId = json.optString("profile_id"),
            type = runCatching {
                // valueOf throws on an empty or unknown modality, and runCatching turns that into
                // HEART_RATE.
                HealthObservationType.valueOf(json.optString("modality").uppercase())
            }.getOrDefault(HealthObservationType.HEART_RATE),
            primaryValue = json.optDouble("primary_value", 0.0),
            secondaryValue = json.takeUnless { it.isNull("secondary_value") }?.optDouble("secondary_value"),
            source = json.optString("source", "手动录入"),
            note = json.optString("note"),
            observedAt = json.optString("observed_at", Instant.now().toString()),
            remoteId = json.takeUnless { it.isNull("remote_id") }?.optString("remote_id")?.takeIf(String::isNotBlank),
        )
    }
}
