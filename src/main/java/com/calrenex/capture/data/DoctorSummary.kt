/*
 * Holds one doctor's profile text fields and builds them from a JSON object.
 */
package com.calrenex.capture.data

import org.json.JSONObject

data class DoctorSummary(
    val id: String,
    val displayName: String,
    val title: String,
    val specialty: String,
    val hospital: String,
    val bio: String,
) {
    companion object {
        /**
         * Missing keys become empty strings, except display_name, which falls back to a fixed
         * default name.
         */
        fun fromJson(json: JSONObject): DoctorSummary = DoctorSummary(
            id = json.optString("id"),
            displayName = json.optString("display_name", "中医师"),
            title = json.optString("title"),
            specialty = json.optString("specialty"),
            hospital = json.optString("hospital"),
            bio = json.optString("bio"),
        )
    }
}
