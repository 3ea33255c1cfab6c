// STAND-IN, not the real tongue-health model: plain rules over the numbers a capture sent (mean RGB/HSV
// of the cropped tongue, value spread, tongue confidence, brightness, overexposure) and the questionnaire,
// home measurements and medical records sent with it. Every result follows from those inputs; none is
// a diagnosis. Also describes uploaded medical-record files from their bytes.
package tonguehealth.stub

import java.io.ByteArrayInputStream
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal object StubAnalysis {
    private class Pattern(val name: String, val keywords: List<String>, val care: String, val diet: String)

    private val patterns = linkedMapOf(
        "qi" to Pattern("气血不足", listOf("乏力", "头晕", "心悸", "气短", "面色", "怕冷"),
            "规律作息、避免过度劳累，可做散步、八段锦等和缓运动", "三餐规律，适量增加优质蛋白和温热熟食"),
        "heat" to Pattern("阴虚内热", listOf("口干", "盗汗", "失眠", "手足心热", "便秘", "烦躁"),
            "保证睡眠、避免熬夜，注意情绪放松", "少吃辛辣煎炸，多饮温水，可适量食用梨、百合等清润食物"),
        "stasis" to Pattern("气滞血瘀", listOf("刺痛", "痛经", "月经", "胸闷", "麻木"),
            "适度运动促进循环，注意保暖", "少食生冷，可适量食用山楂、黑木耳"),
        "damp_heat" to Pattern("湿热内蕴", listOf("口苦", "口黏", "大便黏", "尿黄", "痤疮", "口臭"),
            "保持居处通风干爽，避免久坐", "清淡饮食，少酒、少甜、少油腻"),
        "phlegm" to Pattern("痰湿内阻", listOf("困倦", "腹胀", "食欲", "头重", "痰", "身重"),
            "增加日常活动量，控制体重", "少食甜腻和冷饮，七分饱"),
        "balanced" to Pattern("舌象大致平和", emptyList(), "保持当前作息和运动习惯，定期复拍对比", "饮食均衡，少食过咸过甜"),
    )

    private const val DISCLAIMER = "本结果由测试用替代服务按颜色统计规则生成，并非真实模型；仅供健康记录和就医沟通参考，不构成诊断、处方或治疗建议。"

    fun analyze(
        capture: JSONObject?,
        profile: JSONObject,
        questionnaire: JSONObject?,
        observations: List<JSONObject>,
        records: List<JSONObject>,
        priorCount: Int,
    ): JSONObject {
        val quality = capture?.optJSONObject("capture_quality") ?: JSONObject()
        val colour = quality.optJSONObject("analysis")?.optJSONObject("color_features")
            ?: quality.optJSONObject("tongue_crop")?.optJSONObject("color_features")
        fun number(key: String) = capture?.optDouble(key)?.takeIf { it.isFinite() && it != 0.0 }
            ?: quality.optDouble(key, 0.0).takeIf { it.isFinite() } ?: 0.0
        val confidence = number("tongue_confidence")
        val brightness = number("brightness")
        val overexposure = number("overexposure")
        val q = questionnaire ?: JSONObject()
        val complaint = q.optString("chief_complaint").trim()
        val symptoms = q.optJSONArray("symptoms").strings() + q.optJSONArray("supplemental_symptoms").strings() +
            listOf(complaint).filter(String::isNotEmpty)
        val negated = q.optJSONArray("negated_symptoms").strings()

        val labels = JSONObject()
        val indices = JSONArray()
        val warnings = mutableListOf<String>()
        val tongueEvidence = linkedMapOf<String, MutableList<String>>()
        var tongueText = ""
        if (colour == null) {
            warnings += if (capture == null) "本次未附舌象照片，仅依据问卷与检测数据整理" else "未收到舌体颜色特征（舌体未裁剪成功），舌象标签从缺，仅依据问卷整理"
        } else {
            val rgb = colour.optJSONObject("mean_rgb") ?: JSONObject()
            val hsv = colour.optJSONObject("mean_hsv") ?: JSONObject()
            val (r, g, b) = listOf("red", "green", "blue").map { rgb.optDouble(it, 0.0) }
            val hue = hsv.optDouble("hue_degrees", 0.0)
            val valueScale = if (hsv.optDouble("value", 0.0) > 1.0) 255.0 else 1.0
            val sat = hsv.optDouble("saturation", 0.0).let { if (it > 1.0) it / 255.0 else it }
            val value = hsv.optDouble("value", 0.0) / valueScale
            val spread = colour.optDouble("value_standard_deviation", 0.0) / valueScale
            val ratio = colour.optDouble("candidate_ratio", 0.0)
            val redness = r / (r + g + b).coerceAtLeast(1.0)
            val body = when {
                b > g + 12 && b > r * 0.75 -> "青紫舌"
                sat < 0.30 && redness < 0.45 -> "淡白舌"
                redness >= 0.55 && sat >= 0.50 -> if (value < 0.45) "绛舌" else "红舌"
                else -> "淡红舌"
            }
            val yellow = hue in 25.0..70.0 || (g > b + 20 && g > r * 0.75)
            val thick = spread >= 0.16
            val greasy = thick && sat < 0.35
            val coat = (if (thick) "厚" else "薄") + (if (yellow) "黄" else "白") + (if (greasy) "腻" else "") + "苔"
            val moisture = when {
                overexposure >= 0.08 -> "偏润"
                symptoms.any { "口干" in it } -> "偏燥"
                else -> "润燥适中"
            }
            val shape = when {
                ratio >= 0.6 -> "舌体偏胖大"
                ratio > 0.0 && ratio <= 0.25 -> "舌体偏瘦薄"
                else -> "舌体大小适中"
            }
            labels.put("舌质", body).put("舌苔", coat).put("舌体", shape).put("润燥", moisture)
            tongueText = "舌质$body，$coat，$moisture（平均 RGB ${f0(r)}/${f0(g)}/${f0(b)}，色相 ${f0(hue)}°，饱和度 ${f2(sat)}，亮度标准差 ${f2(spread)}）"
            fun add(key: String, why: String) { tongueEvidence.getOrPut(key) { mutableListOf() } += why }
            when (body) {
                "淡白舌" -> add("qi", "舌色偏淡：红度 ${f2(redness)}，饱和度 ${f2(sat)}")
                "红舌", "绛舌" -> add("heat", "舌色偏红：红度 ${f2(redness)}，饱和度 ${f2(sat)}，亮度 ${f2(value)}")
                "青紫舌" -> add("stasis", "舌色偏青紫：蓝 ${f0(b)} 高于绿 ${f0(g)}")
            }
            if (yellow) add("damp_heat", "苔色偏黄：色相 ${f0(hue)}°，绿 ${f0(g)} / 蓝 ${f0(b)}")
            if (thick && !yellow) add("phlegm", "苔偏厚${if (greasy) "腻" else ""}：亮度标准差 ${f2(spread)}")
            if (tongueEvidence.isEmpty()) add("balanced", "舌色淡红、苔薄：红度 ${f2(redness)}，亮度标准差 ${f2(spread)}")
            indices.put(index("舌色红度", redness, 0.40, 0.50)).put(index("舌色饱和度", sat, 0.30, 0.60))
                .put(index("亮度标准差", spread, 0.0, 0.16))
        }
        if (capture != null) {
            indices.put(index("舌体识别置信度", confidence, 0.60, 1.0))
            if (brightness > 0.0) indices.put(index("拍摄亮度", brightness, 0.35, 0.85))
            if (confidence < 0.5) warnings += "舌体识别置信度较低（${f2(confidence)}），建议在自然光下重拍"
            if (brightness > 0.0 && brightness < 0.3) warnings += "画面偏暗（亮度 ${f2(brightness)}），颜色判读可能偏差"
            if (overexposure > 0.1) warnings += "反光/过曝比例 ${f2(overexposure)}，舌苔判读可能偏差"
        }

        // Candidates: tongue findings first, then patterns the questionnaire alone points to.
        val base = if (colour == null) 0 else if (confidence >= 0.8) 2 else if (confidence >= 0.55) 1 else 0
        val candidates = JSONArray()
        val chosen = mutableListOf<Pattern>()
        patterns.forEach { (key, pattern) ->
            val hits = symptoms.filter { s -> pattern.keywords.any { it in s } }
            val tongue = tongueEvidence[key].orEmpty()
            if (tongue.isEmpty() && hits.size < (if (colour == null) 1 else 2)) return@forEach
            val level = if (tongue.isEmpty()) 0 else minOf(2, base + if (hits.isNotEmpty()) 1 else 0)
            val counter = negated.filter { s -> pattern.keywords.any { it in s } }.map { "问卷已排除：$it" } +
                (if (key == "balanced" && symptoms.isNotEmpty()) listOf("问卷自述：${symptoms.joinToString("、")}") else emptyList()) +
                (if (tongue.isNotEmpty() && confidence < 0.55) listOf("舌体识别置信度仅 ${f2(confidence)}") else emptyList())
            candidates.put(
                JSONObject().put("name", pattern.name).put("confidence", listOf("low", "medium", "high")[level])
                    .put("evidence", JSONArray(tongue + (if (hits.isEmpty()) emptyList() else listOf("问卷自述：${hits.joinToString("、")}"))))
                    .put("counter_evidence", JSONArray(counter)),
            )
            chosen += pattern
        }

        val flags = mutableListOf<String>()
        observations.forEach { o ->
            val v = o.optJSONObject("values") ?: JSONObject()
            val x = v.optDouble("value", Double.NaN)
            when (o.optString("modality")) {
                "blood_pressure" -> {
                    val s = v.optDouble("systolic", x)
                    val d = v.optDouble("diastolic", 0.0)
                    if (s >= 180 || d >= 110) flags += "血压 ${f0(s)}/${f0(d)} mmHg 明显升高，请尽快就医"
                }
                "blood_glucose" -> if (x >= 16.7 || x <= 3.9) flags += "血糖 $x mmol/L 超出安全范围，请及时处理并就医"
                "blood_oxygen" -> if (x < 93) flags += "血氧 ${f0(x)}% 偏低，请尽快就医"
                "heart_rate" -> if (x > 120 || x < 45) flags += "心率 ${f0(x)} 次/分 异常，请尽快就医"
            }
        }
        symptoms.filter { s -> listOf("胸痛", "呼吸困难", "便血", "呕血", "晕厥").any { it in s } }
            .forEach { flags += "自述「$it」，请立即就医" }

        val duration = q.optString("duration").trim()
        val questions = listOfNotNull(
            complaint.takeIf(String::isNotEmpty)?.let { "主要不适「$it」${if (duration.isEmpty()) "" else "已持续$duration"}，需要做哪些检查明确原因？" },
            q.optString("medications").trim().takeIf(String::isNotEmpty)?.let { "正在使用「$it」，与当前调理是否冲突？" },
            q.optString("question_for_doctor").trim().takeIf(String::isNotEmpty)?.let { "使用者想问：$it" },
            chosen.firstOrNull()?.let { "舌象与问卷提示「${it.name}」，是否需要面诊进一步辨证？" },
        )
        val names = chosen.map { it.name }
        val summary = buildString {
            append(if (colour != null) "$tongueText。" else "本次没有可用的舌体颜色数据。")
            if (complaint.isNotEmpty()) append("结合主诉「$complaint」${duration}，")
            append(if (names.isNotEmpty()) "提示${names.joinToString("、")}倾向。" else "问卷未提示明显证型倾向。")
            if (records.isNotEmpty() || observations.isNotEmpty()) append("已参考病例资料 ${records.size} 份、家庭检测 ${observations.size} 条。")
        }
        val overview = JSONObject()
            .put("profile", profile.pick("name", "age_years", "region").put("sex", sexLabel(profile.optString("sex"))))
            .put("questionnaire", q)
            .put("health", JSONObject().put("measurement_count", observations.size)
                .put("latest_measurements", JSONArray(observations.take(5).map { it.pick("modality", "values", "unit", "observed_at") })))
            .put("medical_records", JSONArray(records.map { it.pick("summary", "record_type") }))
            .put("prior_analysis_count", priorCount)
        return JSONObject().put("id", newId("ana")).put("status", "completed").put("created_at", now())
            .put("features", JSONObject().put("structured_labels", labels).put("color_features", colour ?: JSONObject.NULL)
                .put("tongue_confidence", confidence).put("brightness", brightness).put("overexposure", overexposure))
            .put("assessment", JSONObject().put("summary", summary).put("diagnoses", JSONArray(names))
                .put("syndrome_candidates", candidates)
                .put("tongue_regions", JSONObject().apply { if (tongueText.isNotEmpty()) put("全舌", tongueText) })
                .put("indices", indices)
                .put("care_suggestions", JSONArray(chosen.map { it.care }))
                .put("diet_lifestyle", JSONArray(chosen.map { it.diet }))
                .put("questions_for_clinician", JSONArray(questions))
                .put("red_flags", JSONArray(flags))
                .put("disclaimer", DISCLAIMER))
            .put("metadata", JSONObject().put("feature_provider", "stub-colour-statistics").put("llm_provider", "stub-rules")
                .put("analysis_mode", "single").put("llm_model", "tongue-stub-rules/1")
                .put("warnings", JSONArray(warnings)).put("case_overview", overview))
    }

    /** A medical-record summary from the file itself: name, what it is (size, pages, first line) and size. */
    fun describeFile(name: String, type: String, bytes: ByteArray): String {
        val size = when {
            bytes.size < 1024 -> "${bytes.size} B"
            bytes.size < (1 shl 20) -> String.format(Locale.ROOT, "%.1f KB", bytes.size / 1024.0)
            else -> String.format(Locale.ROOT, "%.1f MB", bytes.size / 1048576.0)
        }
        val detail = when {
            type.startsWith("image/") ->
                runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()?.let { "图片 ${it.width}×${it.height}" } ?: "图片"
            type == "application/pdf" -> Regex("/Type\\s*/Page[^s]").findAll(String(bytes, Charsets.ISO_8859_1)).count()
                .let { if (it > 0) "PDF 文档，$it 页" else "PDF 文档" }
            type.startsWith("text/") || type.endsWith("json") ->
                "文本：" + String(bytes, Charsets.UTF_8).lineSequence().map(String::trim).firstOrNull(String::isNotEmpty).orEmpty().take(40)
            else -> "文件（$type）"
        }
        return "$name：$detail，$size"
    }

    private fun index(name: String, value: Double, low: Double, high: Double) = JSONObject().put("name", name)
        .put("value", Math.round(value * 1000) / 1000.0).put("reference", "${f2(low)}–${f2(high)}")
        .put("status", if (value < low) "偏低" else if (value > high) "偏高" else "正常")

    private fun f0(x: Double) = String.format(Locale.ROOT, "%.0f", x)
    private fun f2(x: Double) = String.format(Locale.ROOT, "%.2f", x)
}
