/*
 * Keeps the index of uploaded medical records as one JSON array in private SharedPreferences. save
 * and delete read the full array through all, change it, and write it back through persist. list
 * shows one profile's view of it. Stored text that cannot be parsed is treated as an empty list.
 */
package com.calrenex.capture.data

import android.content.Context

import org.json.JSONArray

object MedicalRecordStore {
  private const val preferencesName = "medical_record_index"
  private const val itemsKey = "items"

  /**
   * Hides entries with a blank remoteId or another profile and sorts the rest newest first. If any
   * entry fails to parse, the result is empty.
   */
  fun list(context: Context, profileId: String): List<LocalMedicalRecord> {
    val raw =
      context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .getString(itemsKey, "[]") ?: "[]"
    return runCatching {
      val array = JSONArray(raw)
      (0 until array.length())
        .map { LocalMedicalRecord.fromJson(array.getJSONObject(it)) }
        .filter { it.remoteId.isNotBlank() && it.profileId == profileId }
        .sortedByDescending { it.createdAt }
    }.getOrDefault(emptyList())
  }

  fun save(context: Context, record: LocalMedicalRecord) {
    // Replacing by remoteId keeps duplicates out. The index is capped at the 100 newest entries by
    // createdAt, and older ones are dropped. If the stored array cannot be parsed, the list starts
    // from empty.
    val retained = all(context).filterNot { it.remoteId == record.remoteId }
    persist(context, (retained + record).sortedByDescending { it.createdAt }.take(100))
  }

  fun delete(context: Context, remoteId: String) {
    persist(context, all(context).filterNot { it.remoteId == remoteId })
  }

  /**
   * Unlike list, this applies no filter, so save and delete keep other profiles' entries.
   */
  private fun all(context: Context): List<LocalMedicalRecord> {
    val raw =
      context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .getString(itemsKey, "[]") ?: "[]"
    return runCatching {
      JSONArray(raw).let { array ->
        (0 until array.length()).map { LocalMedicalRecord.fromJson(array.getJSONObject(it)) }
      }
    }.getOrDefault(emptyList())
  }

  private fun persist(context: Context, items: List<LocalMedicalRecord>) {
    val array = JSONArray()
    items.forEach { array.put(it.toJson()) }
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
      .edit()
      .putString(itemsKey, array.toString())
      .apply()
  }
}
