/*
 * Holds one person's profile as an immutable value and converts it to and from a JSONObject with
 * snake_case keys. Optional numbers are written as JSON null and read back as null when they are
 * missing or not positive. A sex name that is not a ProfileSex constant reads back as UNSET.
 */
package com.calrenex.capture.data

import java.time.Instant
import org.json.JSONObject

data class UserProfile(
    val id: String,
    val name: String,
    val sex: ProfileSex = ProfileSex.UNSET,
    val ageYears: Int? = null,
    val heightCm: Float? = null,
    val weightKg: Float? = null,
    val region: String = "",
    val notes: String = "",
    val updatedAt: String = Instant.now().toString(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("sex", sex.name)
        .put("age_years", ageYears ?: JSONObject.NULL)
        .put("height_cm", heightCm ?: JSONObject.NULL)
        .put("weight_kg", weightKg ?: JSONObject.NULL)
        .put("region", region)
        .put("notes", notes)
        .put("updated_at", updatedAt)

    /**
     * Joins only the filled-in fields with a middle dot, truncating height to whole centimetres
     * and formatting weight to one decimal. For example, UNSET sex, age 30, height 170.6 and
     * weight 65 give the age part, then 170 cm, then 65.0 kg. With nothing set, a fallback
     * placeholder text is returned.
     */
    val summary: String
        get() {
            val parts = mutableListOf<String>()
            if (sex != ProfileSex.UNSET) parts += sex.label
            ageYears?.let { parts += "$it 岁" }
            heightCm?.let { parts += "${it.toInt()} cm" }
            weightKg?.let { parts += "${"%.1f".format(it)} kg" }
            if (region.isNotBlank()) parts += region
            return parts.joinToString(" · ").ifBlank { "档案未完善" }
        }

    companion object {
        fun fromJson(json: JSONObject): UserProfile = UserProfile(
            id = json.optString("id"),
            name = json.optString("name", "未命名使用者"),
            sex = runCatching { ProfileSex.valueOf(json.optString("sex", ProfileSex.UNSET.name)) }
                .getOrDefault(ProfileSex.UNSET),
            ageYears = json.optInt("age_years", 0).takeIf { it > 0 },
            heightCm = json.optDouble("height_cm", 0.0).takeIf { it > 0.0 }?.toFloat(),
            weightKg = json.optDouble("weight_kg", 0.0).takeIf { it > 0.0 }?.toFloat(),
            region = json.optString("region"),
            notes = json.optString("notes"),
            updatedAt = json.optString("updated_at", Instant.now().toString()),
        )
    }
}
