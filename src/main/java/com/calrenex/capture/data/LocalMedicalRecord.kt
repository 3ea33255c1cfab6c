/*
 * Holds one locally stored medical record and converts it to and from JSON with snake_case keys,
 * and builds it from the API record type. It also maps raw type and status codes to Chinese
 * display labels. toJson and fromJson use the same keys, so a saved record reads back with the
 * same values.
 */
package com.calrenex.capture.data

import java.time.Instant
import org.json.JSONObject

data class LocalMedicalRecord(
    val remoteId: String,
    val profileId: String,
    val recordType: String,
    val originalName: String,
    val extractionStatus: String,
    val summary: String,
    val datasetConsent: Boolean,
    val createdAt: String,
) {
    /**
     * Any unknown type, including the "other" default that fromJson applies, gets the generic
     * label.
     */
    val typeLabel: String
        get() = when (recordType) {
            "paper" -> "纸质病例"
            "hospital_export" -> "医院导出"
            else -> "其他资料"
        }

    /**
     * Any status outside the three listed, such as fromJson's "saved" default, shows as saved.
     */
    val statusLabel: String
        get() = when (extractionStatus) {
            "processed" -> "已识别"
            "needs_review" -> "需核对原件"
            "failed" -> "未识别"
            else -> "已保存"
        }

    fun toJson(): JSONObject = JSONObject()
        .put("remote_id", remoteId)
        .put("profile_id", profileId)
        .put("record_type", recordType)
        .put("original_name", originalName)
        .put("extraction_status", extractionStatus)
        .put("summary", summary)
        .put("dataset_consent", datasetConsent)
        .put("created_at", createdAt)

    companion object {
        // Missing keys take defaults, and a missing creation time becomes the current instant.
        // Reading the same JSON twice can therefore give different timestamps.
        fun fromJson(json: JSONObject): LocalMedicalRecord = LocalMedicalRecord(
            remoteId = json.optString("remote_id"),
            profileId = json.optString("profile_id"),
            recordType = json.optString("record_type", "other"),
            originalName = json.optString("original_name", "病例资料"),
            extractionStatus = json.optString("extraction_status", "saved"),
            summary = json.optString("summary"),
            datasetConsent = json.optBoolean("dataset_consent", false),
            createdAt = json.optString("created_at", Instant.now().toString()),
        )

        fun fromApi(record: ApiMedicalRecord): LocalMedicalRecord = LocalMedicalRecord(
            remoteId = record.id,
            profileId = record.profileId,
            recordType = record.recordType,
            originalName = record.originalName,
            extractionStatus = record.extractionStatus,
            summary = record.summary,
            datasetConsent = record.datasetConsent,
            createdAt = record.createdAt,
        )
    }
}
