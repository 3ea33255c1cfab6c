/*
 * Runs the photo-capture entry flow and its review screens. The entry screen only forwards taps to
 * callbacks. The gallery screen copies the picked image off the main thread through
 * importGalleryPhoto, shows a spinner, then hands the cropped or original file to
 * PhotoReviewScreen. Submitting there saves metadata through LocalCaptureStore and passes the
 * stored LocalCapture to onSubmitted, while backing out deletes the imported copy and its crop
 * through discardGalleryResult. WhiteBalanceReviewScreen shows a reference photo with its measured
 * sample and allows submitting only when that sample is usable.
 */
package com.calrenex.capture.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.AppPreferences
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.WhiteBalanceMode
import com.calrenex.capture.data.WhiteReferenceSample
import com.calrenex.capture.guidance.GuidancePhase
import com.calrenex.capture.guidance.TongueCropProcessor
import com.calrenex.capture.guidance.initialGuidance
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless start screen. Both buttons only invoke the caller's callbacks, and message appears in
 * a highlighted banner only when it is non-null.
 */
@Composable
fun CaptureEntryScreen(
    message: String?,
    onOpenCamera: () -> Unit,
    onPickGallery: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "采集舌象",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "选择手机相册中的舌象照片，或打开相机进行引导拍摄。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 23.sp,
            )
            Spacer(Modifier.height(30.dp))
            Button(
                onClick = onOpenCamera,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("打开相机")
            }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onPickGallery,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("从相册选择")
            }
            // With a null message the spacer is skipped along with the banner, so the hint text
            // below keeps its normal gap.
            if (message != null) {
                Spacer(Modifier.height(22.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = "拍摄时请闭上眼睛，按语音提示移动手机。",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Imports one gallery Uri and lets the user confirm it or retry. The screen moves through three
 * states: importing, reviewing a result, and showing an error after an import that produced no
 * result.
 */
@Composable
fun GalleryCaptureScreen(
    uri: Uri,
    onCancel: () -> Unit,
    onSubmitted: (LocalCapture) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered once so that every import run reads the same preferences instance.
    val preferences = remember { AppPreferences(context) }
    // Incrementing reloadKey discards the keyed result, processing and error values below and
    // restarts the LaunchedEffect, so a retry reruns the whole import.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Keyed on uri and reloadKey, so a new photo or a retry starts from null, true and null, and a
    // previous photo's result is never shown.
    var result by remember(uri, reloadKey) { mutableStateOf<GalleryCaptureResult?>(null) }
    var processing by remember(uri, reloadKey) { mutableStateOf(true) }
    // Not keyed, so it survives a reload. It returns to false on both success and failure of the
    // save.
    var submitting by remember { mutableStateOf(false) }
    var error by remember(uri, reloadKey) { mutableStateOf<String?>(null) }

    // The running import is cancelled and restarted whenever uri or reloadKey changes.
    LaunchedEffect(uri, reloadKey) {
        processing = true
        error = null
        // runCatching turns any exception from the import into a null result. The exception's
        // message, or a fallback text, is kept as the error.
        result = withContext(Dispatchers.IO) {
            runCatching { importGalleryPhoto(context, uri, preferences) }
                .getOrElse {
                    error = it.message ?: "相册照片无法读取"
                    null
                }
        }
        // Cleared only after the import returns, because the when below checks processing before
        // it checks result.
        processing = false
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters. For example, if the import throws with message "x", then result is
        // null, processing is false and error is "x", so the else branch shows "x" with a retry
        // button.
        when {
            processing -> {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(14.dp))
                    Text("正在分析舌部区域")
                }
            }

            result != null -> {
                // A delegated var cannot be smart-cast, so it is copied into a local. The
                // callbacks then refer to these same files even after result is set to null.
                val current = result!!
                PhotoReviewScreen(
                    imageFile = current.displayFile,
                    title = "相册照片确认",
                    // A failed save shows its error in place of the crop message.
                    message = error ?: current.tongueCrop.message,
                    modelReady = current.tongueCrop.isModelReady,
                    submitting = submitting,
                    retryLabel = "重新选择",
                    onRetry = {
                        discardGalleryResult(current)
                        result = null
                        onCancel()
                    },
                    onBack = {
                        discardGalleryResult(current)
                        result = null
                        onCancel()
                    },
                    onSubmit = {
                        if (!submitting) {
                            // Set before saving so PhotoReviewScreen disables every button. The
                            // surrounding if ignores a second tap that arrives before
                            // recomposition.
                            submitting = true
                            // Saves metadata with an initial guidance forced to the READY phase
                            // and a gallery source tag. The recorded white balance is only the
                            // profile that was actually applied, or null.
                            runCatching {
                                LocalCaptureStore.saveMetadata(
                                    context = context,
                                    imageFile = current.imageFile,
                                    guidance = initialGuidance().copy(
                                        phase = GuidancePhase.READY,
                                        message = "从手机相册导入",
                                    ),
                                    whiteBalance = current.whiteBalance,
                                    tongueCrop = current.tongueCrop,
                                    source = "gallery",
                                )
                            }.onSuccess { saved ->
                                submitting = false
                                // The files are not discarded here, because the saved capture now
                                // refers to them.
                                onSubmitted(saved)
                            }.onFailure {
                                submitting = false
                                // result is still non-null, so the review stays visible with this
                                // error in the banner and the files remain for another submit.
                                error = it.message ?: "保存失败"
                            }
                        }
                    },
                )
            }

            else -> {
                // Reached only after an import that finished without a result. The failed import
                // has already deleted its copied file.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = error ?: "无法读取照片",
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(18.dp))
                    // Bumping the key resets the keyed state and reruns importGalleryPhoto, which
                    // calls newImageFile again.
                    Button(onClick = { reloadKey += 1 }) {
                        Text("重新识别")
                    }
                    // Leaves without deleting anything, since no result exists in this branch.
                    TextButton(onClick = onCancel) {
                        Text("取消")
                    }
                }
            }
        }
    }
}

/**
 * Generic confirmation screen for a photo file. It decodes the file off the main thread and shows
 * a spinner until decoding completes. The banner colour follows modelReady, and all three buttons
 * are disabled while submitting is true.
 */
@Composable
fun PhotoReviewScreen(
    imageFile: File,
    title: String,
    message: String,
    modelReady: Boolean,
    submitting: Boolean,
    retryLabel: String = "重拍",
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Decoding restarts when the path changes. BitmapFactory.decodeFile returns null for an
    // unreadable or undecodable file, so the spinner then stays on screen.
    val bitmap by produceState<Bitmap?>(initialValue = null, imageFile.absolutePath) {
        value = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(imageFile.absolutePath)
        }
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF080D0C),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                TextButton(onClick = onBack, enabled = !submitting) {
                    Text("返回", color = Color.White)
                }
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // A fixed-width block on the right that sits opposite the back button and narrows
                // the weighted title's space from both sides.
                Spacer(modifier = Modifier.size(64.dp))
            }
            Spacer(modifier = Modifier.height(8.dp))
            // bitmap is a delegated property, so the null check cannot smart-cast and the !! is
            // required.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap!!.asImageBitmap(),
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Chooses one of two background colours depending on whether the crop model reported
            // ready. The text is whatever message the caller passes.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (modelReady) Color(0xFF17332C) else Color(0xFF3A2420),
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = !submitting,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) {
                    Text(retryLabel)
                }
                // Its label switches while submitting. Only the caller's onSubmit decides what a
                // submit does.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = !submitting,
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text(if (submitting) "提交中" else "提交")
                }
            }
        }
    }
}

/**
 * Review screen for a white-balance reference shot. It decodes the image the same way
 * PhotoReviewScreen does and derives all text and the submit state from the optional sample.
 */
@Composable
fun WhiteBalanceReviewScreen(
    imageFile: File,
    sample: WhiteReferenceSample?,
    submitting: Boolean,
    onRetry: () -> Unit,
    onSubmit: () -> Unit,
) {
    val bitmap by produceState<Bitmap?>(initialValue = null, imageFile.absolutePath) {
        value = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(imageFile.absolutePath)
        }
    }
    // The == true comparison maps a null sample to false, so a missing sample counts as unusable.
    val usable = sample?.usable == true
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF080D0C),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "白平衡参考照片",
                modifier = Modifier.padding(vertical = 14.dp),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (bitmap != null) {
                Image(
                    bitmap = bitmap!!.asImageBitmap(),
                    contentDescription = "白平衡参考照片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = when {
                    sample == null -> "没有读取到参考卡颜色，请重拍"
                    !usable -> "参考卡太暗、过曝或偏色明显，请调整位置后重拍"
                    else -> "RGB ${sample.red.toInt()} / ${sample.green.toInt()} / ${sample.blue.toInt()}  ·  过曝 ${(sample.overexposure * 100).toInt()}%"
                },
                color = if (usable) Color(0xFFB8E4D8) else Color(0xFFFFB4A6),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = !submitting,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) {
                    Text("重拍")
                }
                // Submit needs both a usable sample and no submit in progress, while retake stays
                // enabled for unusable samples.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = usable && !submitting,
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text(if (submitting) "提交中" else "提交")
                }
            }
        }
    }
}

// Copies the picked photo into app storage, applies the saved white balance and crops the tongue;
// the copied file is removed again if any step fails.
private fun importGalleryPhoto(
    context: Context,
    uri: Uri,
    preferences: AppPreferences,
): GalleryCaptureResult {
    // Created before the try block, so if this call throws there is no file to clean up.
    val imageFile = LocalCaptureStore.newImageFile(context)
    try {
        // use closes the stream even when copying fails. A null stream from openInputStream
        // becomes an IllegalStateException whose message the gallery screen shows as its error.
        context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "相册文件无法打开" }
            FileOutputStream(imageFile).use { output ->
                input.copyTo(output)
            }
        }
        // A profile is recorded only when the mode is not OFF, a stored profile exists and
        // applyWhiteBalance returns true. For example, with the mode on and the apply call
        // returning false, appliedWhiteBalance is null.
        val appliedWhiteBalance = if (preferences.whiteBalanceMode != WhiteBalanceMode.OFF) {
            preferences.whiteBalanceProfile()
        } else {
            null
        }?.takeIf { profile ->
            LocalCaptureStore.applyWhiteBalance(imageFile, profile)
        }
        // Cropping runs after the white-balance step on the same imported file.
        val crop = TongueCropProcessor.process(imageFile)
        return GalleryCaptureResult(
            imageFile = imageFile,
            displayFile = crop.cropFile ?: imageFile,
            tongueCrop = crop,
            whiteBalance = appliedWhiteBalance,
        )
    } catch (error: Exception) {
        // The copy is deleted before rethrowing, so the caller's runCatching still receives the
        // original exception.
        imageFile.delete()
        throw error
    }
}

/**
 * Deletes the crop file when one exists and then the imported copy. displayFile is always one of
 * these two files, so nothing else needs removing.
 */
private fun discardGalleryResult(result: GalleryCaptureResult) {
    result.tongueCrop.cropFile?.delete()
    result.imageFile.delete()
}
