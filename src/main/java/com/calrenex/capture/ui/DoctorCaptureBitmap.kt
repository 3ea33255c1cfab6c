/*
 * Fetches a capture image by id, giving null instead of throwing when the download call fails.
 */
package com.calrenex.capture.ui

import android.graphics.Bitmap

import com.calrenex.capture.data.TongueApiClient

internal suspend fun downloadDoctorCaptureBitmap(
    client: TongueApiClient,
    token: String,
    selectedCaptureId: String,
): Bitmap? {
    return runCatching { client.downloadCaptureImage(token, selectedCaptureId) }.getOrNull()
}
