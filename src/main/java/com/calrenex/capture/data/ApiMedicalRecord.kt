/*
 * Holds one medical record entry and builds it from a JSON object, with a default for each field
 * the object may lack.
 */
package com.calrenex.capture.data

import org.json.JSONObject

data class ApiMedicalRecord(
    val id: String,
    val profileId: String,
    val recordType: String,
    val originalName: String,
    val mimeType: String,
    val extractionStatus: String,
    val summary: String,
    val datasetConsent: Boolean,
    val createdAt: String
) {
    companion object {
        /**
         * Only id is required, because getString throws JSONException when it is missing. The
         * other fields use optString or optBoolean, which fall back to the defaults shown here, to
         * an empty string, or to false.
         */
        fun fromJson(json: JSONObject): ApiMedicalRecord {
            return ApiMedicalRecord(
                id = json.getString("id"),
                profileId = json.optString("profile_id"),
                recordType = json.optString("record_type", "other"),
                originalName = json.optString("original_name", "病例资料"),
                mimeType = json.optString("mime_type"),
                extractionStatus = json.optString("extraction_status", "saved"),
                summary = json.optString("summary"),
                datasetConsent = json.optBoolean("dataset_consent", false),
                createdAt = json.optString("created_at")
            )
        }
    }
}
