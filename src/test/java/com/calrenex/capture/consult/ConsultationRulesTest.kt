/*
 * Checks two pure formatting rules used by the consultation screens: how parseDoctorDetail turns
 * loose JSON into a doctor's view, and how formatConsultationTime renders timestamps. The parser
 * falls back to defaults on missing fields and skips entries of the wrong type, blank strings and
 * unknown keys. Time formatting depends on the default zone, so that test sets it and restores it
 * afterwards.
 */
package com.calrenex.capture.consult

import com.calrenex.capture.data.parseDoctorDetail
import com.calrenex.capture.ui.formatConsultationTime
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsultationRulesTest {
    @Test
    fun doctorDetailFallsBackSkipsBadEntriesAndLabelsValues() {
        // An empty object still parses, with a default patient name, submitted status and empty
        // lists.
        val empty = parseDoctorDetail(JSONObject())
        assertEquals("未命名使用者", empty.patient.name)
        assertEquals("submitted", empty.status)
        assertTrue(empty.captures.isEmpty() && empty.questionnaire.isEmpty() && empty.archive.medicalRecords.isEmpty())

        val detail = parseDoctorDetail(JSONObject("""{
          "consultation": {"status": "answered", "questionnaire": {"symptoms": ["头痛", " ", "乏力"],
            "allergies": "  ", "medications": null, "duration": "三天", "unknown": "x"}},
          "patient": {"name": "张三", "age_years": null, "height_cm": 170},
          "observations": [1, {"modality": "blood_pressure", "values": {"systolic": 120, "diastolic": 80}}],
          "captures": ["x", {"id": "cap1"}],
          "archive": {"analysis_history": [{"assessment": {"diagnoses": ["脾虚", " ", "湿盛"]}}, {}]}
        }"""))
        // Blank allergies, null medications, the blank symptom and the unknown key are all
        // dropped; the remaining symptoms are joined with 、 and duration comes first.
        assertEquals(listOf("持续时间" to "三天", "有这些症状" to "头痛、乏力"), detail.questionnaire.toList())
        assertNull(detail.patient.ageYears)
        assertEquals(170.0, detail.patient.heightCm!!, 0.0)
        // The bare number 1 in observations is skipped, and blood pressure values are labelled.
        assertEquals(listOf("收缩压 120 / 舒张压 80"), detail.observations.map { it.values })
        // The string "x" among captures is skipped, leaving only the object with an id.
        assertEquals(listOf("cap1"), detail.captures.map { it.id })
        assertNull(detail.captures[0].latestAnalysis)
        // Blank diagnoses are dropped and the rest joined with ；; an entry without an assessment
        // gives an empty string rather than being skipped.
        assertEquals(listOf("脾虚；湿盛", ""), detail.archive.analysisHistory.map { it.diagnoses })
    }

    @Test
    fun consultationTimeUsesDeviceZoneOrFallsBackToRawText() {
        val saved = TimeZone.getDefault()
        // Shanghai is UTC+8 with no daylight saving, so the expected strings do not depend on the
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            assertEquals("时间未标注", formatConsultationTime(" "))
            // 00:30 UTC plus 8 hours gives 08:30 local; seconds are not shown.
            assertEquals("2024-05-01 08:30", formatConsultationTime("2024-05-01T00:30:15Z"))
            // Without a zone the time is taken as local, so 00:30 stays 00:30 and the milliseconds
            // are dropped.
            assertEquals("2024-05-01 00:30", formatConsultationTime("2024-05-01T00:30:15.123"))
            // Text that does not parse as a time is returned unchanged.
            assertEquals("昨天", formatConsultationTime("昨天"))
        } finally {
            // Restoring the zone keeps later tests in the same JVM from seeing Shanghai time.
            TimeZone.setDefault(saved)
        }
    }
}
