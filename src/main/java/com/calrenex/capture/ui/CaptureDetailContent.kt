/*
 * Shows one stored capture full-screen: a header with capture time, profile and source, the photo
 * or a spinner until it is available, quality figures, and an analysis section. State is held by
 * the caller, since this code only reads the bitmap State and flips the showOriginal flag.
 * Choosing displayFile from that flag and loading the matching bitmap are left to the caller.
 * Every user action goes out through a callback. analysisInProgress disables the generate and
 * reanalyze buttons so a second request can't be started while one is running.
 */
package com.calrenex.capture.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.CaptureMetadata
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.ParsedTongueAnalysis
import java.io.File

@Composable
internal fun CaptureDetailContent(
    record: LocalCapture,
    metadata: CaptureMetadata,
    analysis: ParsedTongueAnalysis?,
    displayFile: File,
    bitmap: State<Bitmap?>,
    showOriginal: MutableState<Boolean>,
    analysisInProgress: Boolean,
    onAnalyze: () -> Unit,
    onReanalyze: () -> Unit,
    onViewAnalysis: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("记录详情", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(formatCaptureTime(metadata), color = Color(0xFFB7C6C1), fontSize = 13.sp)
                // Only the exact source value "gallery" gets the imported-from-album label; any
                // other value, including an empty one, is labelled as a camera capture.
                Text("${metadata.profileName} · ${if (metadata.source == "gallery") "相册导入" else "相机拍摄"}", color = Color(0xFFB7C6C1), fontSize = 13.sp)
            }
            Row {
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "删除", tint = Color.White) }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "关闭详情", tint = Color.White) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The toggle appears only when a tongue crop file exists, because without it there is no
        // second image to switch to.
        if (record.tongueImageFile != null) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // Switch between the full photo and the tongue crop
                TextButton(onClick = { setShowOriginal(showOriginal, !isShowOriginal(showOriginal)) }) {
                    // The label names the view a tap will switch to, not the current one: when
                    // showOriginal is true it offers the tongue photo.
                    Text(if (isShowOriginal(showOriginal)) "查看舌部照片" else "查看完整照片")
                }
            }
        }
        // weight(1f) gives the image box all height left over by the header and the lower section,
        // so the buttons stay on screen whatever the image size.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            val image = currentBitmap(bitmap)
            // A null bitmap shows the spinner; reading the State here makes this box recompose
            // when the caller sets a bitmap.
            if (image == null) CircularProgressIndicator(color = Color.White) else Image(
                bitmap = image.asImageBitmap(),
                contentDescription = if (displayFile == record.imageFile) "完整舌象照片" else "舌部裁剪图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Overexposure and confidence are treated as fractions and truncated, so 0.237 shows as
        // 23%; brightness is truncated as is, so 142.8 shows as 142.
        Text(
            "亮度 ${metadata.brightness.toInt()}  ·  过曝 ${(metadata.overexposure * 100).toInt()}%  ·  舌头置信度 ${(metadata.tongueConfidence * 100).toInt()}%",
            modifier = Modifier.padding(vertical = 12.dp),
            color = Color(0xFFB7C6C1),
            fontSize = 13.sp,
        )
        // A blank crop message is skipped rather than leaving an empty text line.
        if (metadata.tongueCropMessage.isNotBlank()) {
            Text(metadata.tongueCropMessage, color = Color(0xFFD7E8E2), fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = Color(0xFF2A3532))
        Spacer(Modifier.height(12.dp))
        if (analysis != null) {
            Text("智能分析已生成", color = Color.White, fontWeight = FontWeight.Medium)
            // The summary is cut to two lines; the full text is reached through the view button.
            if (analysis.summary.isNotBlank()) Text(analysis.summary, color = Color(0xFFB7C6C1), fontSize = 12.sp, maxLines = 2)
            Spacer(Modifier.height(8.dp))
            Button(onClick = onViewAnalysis, modifier = Modifier.fillMaxWidth()) { Text("查看分析") }
            Spacer(Modifier.height(8.dp))
            // Only reanalysis is blocked while a run is in progress; viewing the existing result
            // stays enabled.
            OutlinedButton(onClick = onReanalyze, modifier = Modifier.fillMaxWidth(), enabled = !analysisInProgress) {
                Text(if (analysisInProgress) "重新分析中…" else "重新分析")
            }
        } else {
            Text("识别舌质、舌苔等可见特征，并生成候选证型与就医沟通提示。需要登录并确认上传。", color = Color(0xFFB7C6C1), fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Button(onClick = onAnalyze, modifier = Modifier.fillMaxWidth(), enabled = !analysisInProgress) {
                // The inline spinner keeps the button's label visible, with padding separating the
                // two.
                if (analysisInProgress) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                }
                Text(if (analysisInProgress) "分析中…" else "生成智能分析")
            }
        }
    }
}

/**
 * The write goes into caller-owned state, so readers such as the toggle label recompose with the
 * new value.
 */
private fun setShowOriginal(showOriginal: MutableState<Boolean>, value: Boolean) {
    showOriginal.value = value
}

/**
 * Reading .value during composition subscribes the caller to later changes of the flag.
 */
private fun isShowOriginal(showOriginal: MutableState<Boolean>): Boolean = showOriginal.value


/**
 * Returns the bitmap currently held, or null while none is set.
 */
private fun currentBitmap(bitmap: State<Bitmap?>): Bitmap? = bitmap.value
