/*
 * Shows a progress spinner while a capture is in progress and a camera icon otherwise.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CaptureStatusIcon(captureInProgress: Boolean) {
    if (captureInProgress) {
        // At 28 dp against the icon's 32 dp, swapping between the two states keeps the occupied
        // space close to the same size.
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
    } else {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = "拍照",
            modifier = Modifier.size(32.dp)
        )
    }
}
