package com.calrenex.capture.data

import org.json.JSONObject

/** The strings of the array at [key]; a missing key or a non-array value gives an empty list. */
fun JSONObject.optStringList(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
}
