/*
 * Holds mean RGB and HSV colour statistics, a value spread and a candidate ratio, and converts
 * them to org.json.
 */
package com.calrenex.capture.guidance

import org.json.JSONObject

data class TongueColorFeatures(
    val meanRed: Float,
    val meanGreen: Float,
    val meanBlue: Float,
    val meanHueDegrees: Float,
    val meanSaturation: Float,
    val meanValue: Float,
    val valueStandardDeviation: Float,
    val candidateRatio: Float,
) {
    /**
     * Nests the colour means under mean_rgb and mean_hsv and keeps the other two values top-level,
     * widening each Float to Double; JSONObject.put throws JSONException on NaN or infinite
     * values.
     */
    fun toJson(): JSONObject = JSONObject()
        .put(
            "mean_rgb",
            JSONObject()
                .put("red", meanRed.toDouble())
                .put("green", meanGreen.toDouble())
                .put("blue", meanBlue.toDouble()),
        )
        .put(
            "mean_hsv",
            JSONObject()
                .put("hue_degrees", meanHueDegrees.toDouble())
                .put("saturation", meanSaturation.toDouble())
                .put("value", meanValue.toDouble()),
        )
        .put("value_standard_deviation", valueStandardDeviation.toDouble())
        .put("candidate_ratio", candidateRatio.toDouble())
}
