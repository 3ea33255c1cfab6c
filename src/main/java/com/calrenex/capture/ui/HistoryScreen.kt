/*
 * Shows the saved captures and, for a selected one, a detail view that can start and show an
 * intelligent analysis. HistoryScreen keeps the list read from LocalCaptureStore and the selected
 * record. While a record is selected, it returns early with CaptureDetailScreen, and deleting
 * there re-reads the list and clears the selection. Rows and the detail decode their images
 * through rememberCaptureBitmap on the IO dispatcher. CaptureDetailScreen keys its state on the
 * record, so a different record starts fresh. The wizard's completion launches runCaptureAnalysis
 * and hands it the progress, result, dialog-image and error states.
 */
package com.calrenex.capture.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.CaptureAnalysisService
import com.calrenex.capture.data.CaptureMetadata
import com.calrenex.capture.data.ImageBitmapLoader
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.ParsedTongueAnalysis
import com.calrenex.capture.data.readMetadata
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Capture time in the device zone, e.g. "2025-03-15 08:30". */
internal fun formatCaptureTime(metadata: CaptureMetadata): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(metadata.createdAt)

/**
 * The 记录 tab: saved captures newest first; a tapped one opens full screen in CaptureDetailContent.
 */
@Composable
fun HistoryScreen(modifier: Modifier = Modifier, onStartCapture: () -> Unit) {
    val context = LocalContext.current
    // Read again each time the tab is entered, so new captures show up.
    var captures by remember { mutableStateOf(LocalCaptureStore.list(context)) }
    // Null shows the list; a capture shows its detail in place of the list.
    var selected by remember { mutableStateOf<LocalCapture?>(null) }
    val record = selected
    if (record != null) {
        // Delete removes the record from the store first. It then re-reads the list so the row
        // disappears, and finally clears the selection so the list comes back.
        CaptureDetailScreen(
            record = record,
            modifier = modifier,
            onDelete = {
                LocalCaptureStore.delete(record)
                captures = LocalCaptureStore.list(context)
                selected = null
            },
            onClose = { selected = null },
        )
        // Returning here skips the list entirely, so only one of the two views is composed at a
        // time.
        return
    }
    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (captures.isEmpty()) {
            // The empty state replaces the whole list, title included.
            StartCaptureNotice("还没有保存的舌象记录", "拍摄或导入一张舌象后，会在这里按时间列出。", onStartCapture)
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { Text("舌象记录", fontSize = 24.sp, fontWeight = FontWeight.SemiBold) }
                // Keys are the image file names, so each row's remembered metadata and thumbnail
                // stay with their capture when a deletion shifts the list. The key relies on those
                // names being unique within the list.
                items(captures, key = { it.imageFile.name }) { capture ->
                    CaptureRow(capture, onOpen = { selected = capture })
                }
            }
        }
    }
}

@Composable
private fun CaptureRow(capture: LocalCapture, onOpen: () -> Unit) {
    // Keyed on the capture, so metadata and the analysis check are read once per row, not on every
    // recomposition.
    val metadata = remember(capture) { capture.readMetadata() }
    val analyzed = remember(capture) { LocalCaptureStore.intelligentAnalysis(capture) != null }
    // A small maxDimension suits the 64 dp box. Until a bitmap arrives, or if none does, the box
    // shows only its dark background.
    val thumbnail by rememberCaptureBitmap(capture.displayImageFile, maxDimension = 240)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A3532)), contentAlignment = Alignment.Center) {
                thumbnail?.let {
                    Image(it.asImageBitmap(), "舌象缩略图", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(formatCaptureTime(metadata), fontWeight = FontWeight.Medium)
                // Any source other than "gallery", including an unknown one, is labelled as a
                // camera capture.
                Text(
                    "${metadata.profileName} · ${if (metadata.source == "gallery") "相册导入" else "相机拍摄"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // Shown only when LocalCaptureStore returns a stored analysis for this capture.
                if (analyzed) Text("已有智能分析", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
    }
}

/** Decodes off the main thread; null until the bitmap is ready or when the file can't be read. */
@Composable
private fun rememberCaptureBitmap(file: File, maxDimension: Int) =
    produceState<Bitmap?>(initialValue = null, file.absolutePath) {
        // Keyed on the path: a new file, such as the one the detail's original toggle selects,
        // cancels the running load and starts another. Meanwhile value keeps the previous bitmap
        // until the new result is set.
        value = withContext(Dispatchers.IO) { ImageBitmapLoader.loadUprightBitmap(file, maxDimension) }
    }

/**
 * Holds the detail's state and wires CaptureDetailContent to the wizard, the analysis run and the
 * result dialog.
 */
@Composable
private fun CaptureDetailScreen(record: LocalCapture, modifier: Modifier, onDelete: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so one service lives as long as the detail stays composed.
    val service = remember { CaptureAnalysisService(context) }
    val metadata = remember(record) { record.readMetadata() }
    val showOriginal = remember(record) { mutableStateOf(false) }
    val analysisInProgress = remember(record) { mutableStateOf(false) }
    // Starts from any analysis already stored for the record, so the result can be viewed without
    // a new run.
    val analysisResult = remember(record) { mutableStateOf<ParsedTongueAnalysis?>(LocalCaptureStore.intelligentAnalysis(record)) }
    // Set when the result dialog is open, to the photo it shows.
    val analysisImageFile = remember(record) { mutableStateOf<File?>(null) }
    val analysisError = remember(record) { mutableStateOf<String?>(null) }
    var showWizard by remember(record) { mutableStateOf(false) }
    // The toggle switches between the original imageFile and displayImageFile. The changed path
    // makes rememberCaptureBitmap load again.
    val displayFile = if (showOriginal.value) record.imageFile else record.displayImageFile
    // The larger limit is for the full-screen view; bitmap is the State object itself, handed on
    // to CaptureDetailContent.
    val bitmap = rememberCaptureBitmap(displayFile, maxDimension = 1_600)

    Surface(modifier.fillMaxSize(), color = Color(0xFF080D0C)) {
        CaptureDetailContent(
            record = record,
            metadata = metadata,
            analysis = analysisResult.value,
            displayFile = displayFile,
            bitmap = bitmap,
            showOriginal = showOriginal,
            analysisInProgress = analysisInProgress.value,
            onAnalyze = { showWizard = true },
            onReanalyze = { showWizard = true },
            onViewAnalysis = { analysisImageFile.value = record.displayImageFile },
            onDelete = onDelete,
            onClose = onClose,
        )
    }
    // Analyze and reanalyze open the same wizard. On completion it closes, clears any earlier
    // error and sets progress before the coroutine starts, so progress shows at once.
    if (showWizard) {
        AnalysisWizardDialog(
            record = record,
            onDismiss = { showWizard = false },
            onCompleted = { result ->
                showWizard = false
                analysisError.value = null
                analysisInProgress.value = true
                scope.launch {
                    // Launched in the composition's scope, so it is cancelled if the detail leaves
                    // the screen, for example on close.
                    runCaptureAnalysis(service, record, result, analysisInProgress, analysisResult, analysisImageFile, analysisError)
                }
            },
        )
    }
    val result = analysisResult.value
    val image = analysisImageFile.value
    // The dialog needs both a result and an image. Dismissing clears only the image, so the result
    // stays available to view again.
    if (result != null && image != null) {
        AnalysisResultDialog(result, onDismiss = { analysisImageFile.value = null }, imageFile = image)
    }
    // The error dialog stays until dismissed; both an outside tap and the button clear the error.
    analysisError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { analysisError.value = null },
            title = { Text("智能分析失败") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { analysisError.value = null }) { Text("知道了") } },
        )
    }
}

// The empty state of the 记录 and 趋势 tabs: a message and a way to start a capture.
@Composable
internal fun StartCaptureNotice(title: String, body: String, onStartCapture: () -> Unit) {
    // The content is centered both ways in the full available space, so it works as a placeholder
    // for the whole screen.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
        Button(onClick = onStartCapture, shape = RoundedCornerShape(8.dp)) { Text("开始采集") }
    }
}
