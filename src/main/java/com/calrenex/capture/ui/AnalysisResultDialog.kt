package com.calrenex.capture.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrenex.capture.data.AnalysisCaseOverview
import com.calrenex.capture.data.ImageBitmapLoader
import com.calrenex.capture.data.ParsedTongueAnalysis
import com.calrenex.capture.data.trimNumber
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows every part of one analysis; parts with nothing in them are left out. imageFile, when given,
 * is the analysed photo shown on top.
 */
@Composable
fun AnalysisResultDialog(analysis: ParsedTongueAnalysis, onDismiss: () -> Unit, imageFile: File? = null) {
    val bitmap by produceState<Bitmap?>(initialValue = null, imageFile?.absolutePath) {
        value = imageFile?.let { withContext(Dispatchers.IO) { ImageBitmapLoader.loadUprightBitmap(it, 1_200) } }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("智能分析结果", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                bitmap?.let {
                    Image(it.asImageBitmap(), "分析所用舌象", Modifier.fillMaxWidth().height(220.dp), contentScale = ContentScale.Fit)
                }
                ResultSection("舌象特征", analysis.labels.map { (key, value) -> "$key：$value" })
                ResultSection("分析摘要", listOf(analysis.summary).filter { it.isNotBlank() })
                ResultSection("候选诊断", analysis.diagnoses)
                ResultSection("候选证型", analysis.candidates.map { candidate ->
                    buildString {
                        append("${candidate.name}（${candidate.confidence}）")
                        if (candidate.evidence.isNotEmpty()) append("\n依据：${candidate.evidence.joinToString("；")}")
                        if (candidate.counterEvidence.isNotEmpty()) append("\n不支持：${candidate.counterEvidence.joinToString("；")}")
                    }
                })
                ResultSection("舌象分区", analysis.tongueRegions.map { (key, value) -> "$key：$value" })
                ResultSection("指标", analysis.indices.map { index ->
                    listOfNotNull(index.name, index.value?.trimNumber(), index.reference.ifBlank { null }, index.status.ifBlank { null })
                        .joinToString(" · ")
                })
                analysis.formula?.let { formula ->
                    ResultSection("参考方剂", listOf(
                        formula.name,
                        formula.composition.joinToString("、"),
                        formula.usage,
                        formula.note,
                    ).filter { it.isNotBlank() })
                }
                ResultSection("调护建议", analysis.careSuggestions)
                ResultSection("饮食起居", analysis.dietLifestyle)
                ResultSection("可向医生确认", analysis.questionsForClinician)
                ResultSection("需及时就医的情况", analysis.redFlags)
                ResultSection("分析提示", analysis.warnings)
                analysis.caseOverview?.let { ResultSection("病例概况", caseOverviewLines(it)) }
                Text(analysis.disclaimer, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** One titled block of lines; nothing is drawn when lines is empty. */
@Composable
private fun ResultSection(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        lines.forEach { Text(it, fontSize = 14.sp) }
    }
}

private fun caseOverviewLines(overview: AnalysisCaseOverview): List<String> {
    fun labeled(label: String, value: String) = value.takeIf { it.isNotBlank() }?.let { "$label：$it" }
    return listOfNotNull(
        listOfNotNull(overview.profileName.ifBlank { null }, overview.sex.ifBlank { null }, overview.ageYears?.let { "$it 岁" }, overview.region.ifBlank { null })
            .joinToString(" · ").ifBlank { null },
        labeled("主诉", overview.chiefComplaint),
        labeled("持续时长", overview.duration),
        labeled("症状", overview.symptoms.joinToString("、")),
        labeled("明确没有", overview.negatedSymptoms.joinToString("、")),
        labeled("本次症状", overview.supplementalSymptoms.joinToString("、")),
        labeled("既往史", overview.medicalHistory),
        labeled("用药", overview.medications),
        labeled("过敏", overview.allergies),
        labeled("女性补充", overview.menstrualNotes),
        labeled("家庭检测（${overview.measurementCount} 条）", overview.latestMeasurements.joinToString("；") { "${it.label} ${it.valueText}" }),
        labeled("病例资料", overview.medicalRecords.joinToString("；")),
        overview.priorAnalysisCount.takeIf { it > 0 }?.let { "此前分析 $it 次" },
    )
}
