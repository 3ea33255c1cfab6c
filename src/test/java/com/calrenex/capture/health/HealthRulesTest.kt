/*
 * Checks the health-record rules: validateObservation's range checks per observation type, a full
 * questionnaire stored through HealthDataStore and read back, and how HomeObservation displays and
 * serialises readings. The validation cases form a table, each row pairing a type and its one or
 * two inputs with the expected message, or null when the input is accepted.
 */
package com.calrenex.capture.health

import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthObservationType
import com.calrenex.capture.data.HealthObservationType.BLOOD_GLUCOSE
import com.calrenex.capture.data.HealthObservationType.BLOOD_OXYGEN
import com.calrenex.capture.data.HealthObservationType.BLOOD_PRESSURE
import com.calrenex.capture.data.HealthObservationType.BLOOD_URIC_ACID
import com.calrenex.capture.data.HealthObservationType.HEART_RATE
import com.calrenex.capture.data.HealthQuestionnaire
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.ui.validateObservation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {
    @Test
    fun validateObservationAcceptsClosedRangesAndNamesTheFirstFailure() {
        // Bounds are inclusive: glucose accepts 1 and 40 and rejects 0.9, uric acid accepts 20,
        // oxygen accepts 100, heart rate accepts 240. Only blood pressure reads the second value,
        // so glucose ignores the 999.
        val cases = listOf<Triple<HealthObservationType, Pair<Double?, Double?>, String?>>(
            Triple(BLOOD_GLUCOSE, null to null, "请输入检测值"),
            Triple(BLOOD_GLUCOSE, 1.0 to 999.0, null),
            Triple(BLOOD_GLUCOSE, 40.0 to null, null),
            Triple(BLOOD_GLUCOSE, 0.9 to null, "血糖值应在 1-40 mmol/L 之间"),
            Triple(BLOOD_URIC_ACID, 20.0 to null, null),
            Triple(BLOOD_URIC_ACID, 1500.1 to null, "尿酸值应在 20-1500 μmol/L 之间"),
            Triple(BLOOD_PRESSURE, 120.0 to 80.0, null),
            Triple(BLOOD_PRESSURE, 270.0 to null, "请输入舒张压"),
            Triple(BLOOD_PRESSURE, 270.0 to 80.0, "收缩压数值超出常见记录范围"),
            Triple(BLOOD_PRESSURE, 260.0 to 29.0, "舒张压数值超出常见记录范围"),
            Triple(BLOOD_OXYGEN, 100.0 to null, null),
            Triple(BLOOD_OXYGEN, 49.0 to null, "血氧值应在 50-100% 之间"),
            Triple(HEART_RATE, 240.0 to null, null),
            Triple(HEART_RATE, 19.0 to null, "心率应在 20-240 次/分之间"),
        )
        // The type and values in the assertion message identify which row failed.
        cases.forEach { (type, values, message) ->
            assertEquals("$type $values", message, validateObservation(type, values.first, values.second))
        }
    }

    @Test
    fun questionnaireRoundTripsEveryFieldThroughTheStore() {
        val store = HealthDataStore(ApplicationProvider.getApplicationContext())
        val filled = HealthQuestionnaire(
            profileId = "p1", chiefComplaint = "饭后头晕", duration = "2年", symptoms = setOf("口干", "夜尿 2 次"),
            negatedSymptoms = setOf("腹痛"), supplementalSymptoms = setOf("胸闷"), medicalHistory = "高血压",
            medications = "二甲双胍", allergies = "青霉素", menstrualNotes = "规律", questionForDoctor = "湿热？",
            name = "张三", gender = "男", birthDate = "1988-06-18", age = "37", heightCm = "170", weightKg = "65",
            bmi = "22.5", edemaResistance = "否", ethnicity = "汉", birthPlace = "湖南", workplace = "某公司",
            occupation = "工程师", residence = "上海", phone = "13800000000", visitType = "门诊", onsetTime = "3天前",
            mainSymptoms = listOf("头晕", "乏力"), pastHistory = listOf("胃炎"), familyHistory = listOf("糖尿病"),
            currentDrugs = listOf("阿司匹林 100mg"), previousDrugs = listOf("奥美拉唑"), patientPromiseConfirmed = "是",
            patientPinyinSignature = "Zhang San", completedAt = "2026-04-28 09:30",
        )
        // A profile with nothing saved loads as an empty questionnaire carrying only its id.
        assertEquals(HealthQuestionnaire(profileId = "p1"), store.loadQuestionnaire("p1"))
        store.saveQuestionnaire(filled)
        val loaded = store.loadQuestionnaire("p1")
        // The store fills updatedAt when saving, so it is cleared before comparing with the input.
        assertEquals(filled, loaded.copy(updatedAt = ""))
        // The keys the analysis wizard's fields were stored under before stay as they were.
        val json = filled.toJson()
        // negated_symptoms serialises as a JSON array, whose string form is ["腹痛"].
        assertEquals(
            listOf("饭后头晕", "2年", "高血压", "二甲双胍", "青霉素", "规律", "湿热？", "[\"腹痛\"]"),
            listOf("chief_complaint", "duration", "medical_history", "medications", "allergies", "menstrual_notes",
                "question_for_doctor", "negated_symptoms").map { json.get(it).toString() },
        )
    }

    @Test
    fun bloodPressureShowsBothReadingsAndKeepsThemThroughJson() {
        // 120.6 and 80.2 show as 120/80: the fractions are dropped, not rounded.
        val pressure = HomeObservation("o1", "p1", BLOOD_PRESSURE, 120.6, 80.2, observedAt = "2026-04-28T01:30:00Z")
        assertEquals("120/80 mmHg", pressure.displayValue)
        // Without a second reading only the first is shown, still in mmHg.
        assertEquals("121 mmHg", pressure.copy(primaryValue = 121.0, secondaryValue = null).displayValue)
        // Glucose keeps one decimal and uses mmol/L.
        assertEquals("5.6 mmol/L", pressure.copy(type = BLOOD_GLUCOSE, primaryValue = 5.6, secondaryValue = null).displayValue)
        // The round trip keeps both doubles and the timestamp; the next line does the same with a
        // remote id.
        assertEquals(pressure, HomeObservation.fromJson(pressure.toJson()))
        assertEquals(pressure.copy(remoteId = "r1"), HomeObservation.fromJson(pressure.copy(remoteId = "r1").toJson()))
    }
}
