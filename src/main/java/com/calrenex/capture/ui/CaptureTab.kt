/*
 * Runs the capture tab as a small state machine over CaptureRoute. The entry screen either opens
 * the camera screen directly or launches the system content picker, and the picker's Uri is stored
 * before the route switches to the gallery screen. Both capture screens share one onSubmitted
 * callback that sets the entry message and returns to CHOOSE_SOURCE. Route, Uri and message are
 * kept in saveable state, so they survive configuration changes.
 */
package com.calrenex.capture.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.calrenex.capture.data.LocalCapture

/**
 * The 看舌 tab: the entry screen, then the camera or the gallery import; a save returns to the entry
 * screen with a message.
 */
@Composable
fun CaptureTab(modifier: Modifier = Modifier) {
    var route by rememberSaveable { mutableStateOf(CaptureRoute.CHOOSE_SOURCE) }
    var galleryUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // A cancelled pick delivers a null Uri; route and galleryUri then stay as they were, so the
    // entry screen remains.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            galleryUri = uri
            route = CaptureRoute.GALLERY
        }
    }
    // Which message is shown depends only on whether the saved capture has a tongue image file;
    // the entry screen shows it until the next camera or gallery tap clears it.
    val onSubmitted: (LocalCapture) -> Unit = { saved ->
        message = if (saved.tongueImageFile != null) "舌象已保存，可在记录中查看" else "照片已保存，但未识别到舌部区域"
        route = CaptureRoute.CHOOSE_SOURCE
    }
    // The Uri is copied into a local val so the when branch can smart-cast it; a GALLERY route
    // with a null Uri falls through to the entry screen.
    val uri = galleryUri
    when {
        route == CaptureRoute.CAMERA -> CameraCaptureScreen(
            onCancel = { route = CaptureRoute.CHOOSE_SOURCE },
            onSubmitted = onSubmitted,
            modifier = modifier,
        )

        route == CaptureRoute.GALLERY && uri != null -> GalleryCaptureScreen(
            uri = uri,
            onCancel = { route = CaptureRoute.CHOOSE_SOURCE },
            onSubmitted = onSubmitted,
            modifier = modifier,
        )

        else -> CaptureEntryScreen(
            message = message,
            onOpenCamera = {
                message = null
                route = CaptureRoute.CAMERA
            },
            onPickGallery = {
                message = null
                picker.launch("image/*")
            },
            modifier = modifier,
        )
    }
}
