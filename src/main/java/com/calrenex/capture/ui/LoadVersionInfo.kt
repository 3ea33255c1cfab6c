package com.calrenex.capture.ui

import android.content.Context
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.AppVersionInfo
import com.calrenex.capture.data.TongueApiClient

/** Blocking: asks the configured server (AppPreferences.apiBaseUrl) for the latest app version. */
fun loadVersionInfo(context: Context): AppVersionInfo =
    TongueApiClient(AppPreferences(context).apiBaseUrl).appVersion()
