/*
 * Turns one analysis response object into a typed ParsedTongueAnalysis record, reading the nested
 * "features", "assessment" and "metadata" objects. A missing nested object is replaced by an empty
 * one, so reads fall back to defaults instead of failing. Fixed key lists set which label and
 * region entries are kept and their order. Entries in list-shaped sections are skipped when they
 * are not objects or have a blank name. The untouched input is kept as a string alongside the
 * parsed fields.
 */
package com.calrenex.capture.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nullable fields (formula, caseOverview) mean the section was absent or unusable; label and
 * region maps hold only keys that had non-blank text.
 */
data class ParsedTongueAnalysis(
    val id: String,
    val status: String,
    val labels: Map<String, String>,
    val summary: String,
    val diagnoses: List<String>,
    val candidates: List<AnalysisCandidate>,
    val tongueRegions: Map<String, String>,
    val indices: List<AnalysisIndex>,
    val formula: AnalysisFormula?,
    val careSuggestions: List<String>,
    val dietLifestyle: List<String>,
    val questionsForClinician: List<String>,
    val redFlags: List<String>,
    val disclaimer: String,
    val featureProvider: String,
    val llmProvider: String,
    val analysisMode: String,
    val modelName: String,
    val warnings: List<String>,
    val caseOverview: AnalysisCaseOverview?,
    val rawJson: String,
) {
    companion object {
        /**
         * Each section is read with opt-style getters, so missing keys, wrong types and nulls fall
         * back to defaults rather than throwing.
         */
        fun fromJson(json: JSONObject): ParsedTongueAnalysis {
            val features = json.optJSONObject("features") ?: JSONObject()
            val structuredLabels = features.optJSONObject("structured_labels") ?: JSONObject()
            val labels = linkedMapOf<String, String>()
            // Only these five keys are copied, in this order, into an insertion-ordered map. Other
            // keys in the source object are ignored, and a blank or missing value leaves its key
            // out entirely.
            listOf("舌质", "舌苔", "舌体", "齿痕", "润燥").forEach { key ->
                val value = structuredLabels.optString(key).trim()
                if (value.isNotEmpty()) labels[key] = value
            }

            val assessment = json.optJSONObject("assessment") ?: JSONObject()
            val metadata = json.optJSONObject("metadata") ?: JSONObject()

            val candidates = mutableListOf<AnalysisCandidate>()
            val candidatesArray = assessment.optJSONArray("syndrome_candidates") ?: JSONArray()
            // Index-based loop over the array: a non-object element or one whose trimmed name is
            // empty is skipped. For example, [{"name":"  "}, 5, {"name":"A"}] yields one candidate
            // named "A".
            for (i in 0 until candidatesArray.length()) {
                val obj = candidatesArray.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty()) continue
                candidates.add(
                    AnalysisCandidate(
                        name = name,
                        confidence = obj.optString("confidence", "low"),
                        evidence = obj.optStringList("evidence"),
                        counterEvidence = obj.optStringList("counter_evidence"),
                    )
                )
            }

            // Same fixed-key filtering as the labels: six region keys, kept in this order, and
            // blank values dropped.
            val tongueRegions = linkedMapOf<String, String>()
            val regionsObj = assessment.optJSONObject("tongue_regions") ?: JSONObject()
            listOf("全舌", "舌尖", "舌前", "舌中", "舌侧", "舌根").forEach { key ->
                val value = regionsObj.optString(key).trim()
                if (value.isNotEmpty()) tongueRegions[key] = value
            }

            val indices = mutableListOf<AnalysisIndex>()
            val indicesArray = assessment.optJSONArray("indices") ?: JSONArray()
            for (i in 0 until indicesArray.length()) {
                val obj = indicesArray.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty()) continue
                // Value is null when the key is absent or JSON null. A non-numeric value gives NaN
                // from optDouble, which fails isFinite, so {"value":"abc"} also ends up as null.
                indices.add(
                    AnalysisIndex(
                        name = name,
                        value = if (obj.has("value") && !obj.isNull("value")) obj.optDouble("value").takeIf { it.isFinite() } else null,
                        reference = obj.optString("reference").trim(),
                        status = obj.optString("status").trim(),
                    )
                )
            }

            val formulaObj = assessment.optJSONObject("formula")
            // The formula is null both when the object is missing and when its trimmed name is
            // empty. A blank note is replaced with a fixed Chinese reference notice.
            val formula = formulaObj?.let {
                val formulaName = it.optString("name").trim()
                if (formulaName.isEmpty()) null else
                    AnalysisFormula(
                        name = formulaName,
                        composition = it.optStringList("composition"),
                        usage = it.optString("usage").trim(),
                        note = it.optString("note").trim().ifBlank { "仅供中医经典学习与就医沟通参考，不可直接配药或服用，需由医师辨证加减。" },
                    )
                }

            // A blank or missing disclaimer falls back to a fixed Chinese notice, so the field is
            // never empty.
            val disclaimer = assessment.optString("disclaimer").trim()
                .ifBlank { "仅供健康记录和就医沟通参考，不构成诊断、处方或治疗建议。" }

            // Defaults apply only when keys are absent: llmProvider becomes "local" and
            // analysisMode becomes "single". rawJson keeps the whole input object, unfiltered, as
            // compact JSON text.
            return ParsedTongueAnalysis(
                id = json.optString("id"),
                status = json.optString("status"),
                labels = labels,
                summary = assessment.optString("summary").trim(),
                diagnoses = assessment.optStringList("diagnoses"),
                candidates = candidates,
                tongueRegions = tongueRegions,
                indices = indices,
                formula = formula,
                careSuggestions = assessment.optStringList("care_suggestions"),
                dietLifestyle = assessment.optStringList("diet_lifestyle"),
                questionsForClinician = assessment.optStringList("questions_for_clinician"),
                redFlags = assessment.optStringList("red_flags"),
                disclaimer = disclaimer,
                featureProvider = metadata.optString("feature_provider"),
                llmProvider = metadata.optString("llm_provider", "local"),
                analysisMode = metadata.optString("analysis_mode", "single"),
                modelName = metadata.optString("llm_model"),
                warnings = metadata.optStringList("warnings"),
                caseOverview = AnalysisCaseOverview.fromJson(metadata.optJSONObject("case_overview")),
                rawJson = json.toString(),
            )
        }
    }
}
