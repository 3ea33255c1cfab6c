/*
 * Defines the kinds of home health readings, each with a Chinese display label and unit.
 */
package com.calrenex.capture.data

enum class HealthObservationType(val label: String, val unit: String) {
    BLOOD_GLUCOSE("血糖", "mmol/L"),
    BLOOD_URIC_ACID("尿酸", "μmol/L"),
    BLOOD_PRESSURE("血压", "mmHg"),
    BLOOD_OXYGEN("指尖血氧", "%"),
    HEART_RATE("心率", "次/分")
}
