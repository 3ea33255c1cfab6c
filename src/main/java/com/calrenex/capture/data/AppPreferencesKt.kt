@file:JvmName("AppPreferencesKt")

package com.calrenex.capture.data

fun normalizeApiBaseUrl(value: String, fallback: String = "https://api.example/tongue-health/"): String {
    val candidate = value.trim().ifBlank { fallback.trim() }
    val withScheme = if ("://" in candidate) candidate else "http://$candidate"
    return if (withScheme.endsWith('/')) withScheme else "$withScheme/"
}
