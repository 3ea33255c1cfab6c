/*
 * Plain value holder for an app version's code, name, download URL and notes.
 */
package com.calrenex.capture.data

data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val notes: String,
)
