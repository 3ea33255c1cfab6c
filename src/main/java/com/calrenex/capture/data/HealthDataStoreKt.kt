@file:JvmName("HealthDataStoreKt")

package com.calrenex.capture.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val HEALTH_SYMPTOM_OPTIONS = listOf(
    "疲倦乏力", "睡眠不佳", "口干", "口苦", "食欲下降", "腹胀", "大便异常", "小便异常",
    "怕冷", "怕热", "容易出汗", "情绪紧张", "心悸", "头晕", "疼痛", "月经相关",
)

/**
 * Shown in the device time zone, e.g. "03-15 08:30". Unparseable input is returned unchanged.
 */
fun formatHealthObservationTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("MM-dd HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault(value)

/**
 * Whole values drop the fraction: 3.0 gives "3", 2.46 gives "2.5".
 */
fun Double.trimNumber(): String = if (this % 1.0 == 0.0) toInt().toString() else "%.1f".format(this)
