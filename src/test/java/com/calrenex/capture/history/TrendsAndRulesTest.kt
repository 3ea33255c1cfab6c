/*
 * Covers the trends screen and the parsing rules behind saved captures. It checks how
 * ParsedTongueAnalysis.fromJson treats missing or blank fields, and how readMetadata falls back
 * when a capture's JSON is absent, partial or malformed. The trends test reuses saveCapture from
 * HistoryScreenTest, stores an analysis and three observations, then rebuilds TrendsScreen so it
 * reads them. The parsing tests need no UI and call the parser and store directly.
 */
package com.calrenex.capture.history

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.calrenex.capture.data.HealthDataStore
import com.calrenex.capture.data.HealthObservationType
import com.calrenex.capture.data.HomeObservation
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.ParsedTongueAnalysis
import com.calrenex.capture.data.UserProfileStore
import com.calrenex.capture.data.readMetadata
import com.calrenex.capture.ui.TrendsScreen
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrendsAndRulesTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun trendsListCapturesAndMeasurementsByDateOrOfferCapture() {
        // TrendsScreen is wrapped in key(generation), so bumping generation throws away and
        // recreates it. That way a screen that loaded its data on first composition still picks up
        // what was saved afterwards.
        var generation by mutableIntStateOf(0)
        var startCapture = 0
        compose.setContent { key(generation) { TrendsScreen(onStartCapture = { startCapture++ }) } }
        // With nothing saved yet, the screen offers the capture button instead of trends.
        compose.onNodeWithText("开始采集").performClick()
        assertEquals(1, startCapture)

        val capture = saveCapture(context)
        val analysis = ParsedTongueAnalysis.fromJson(
            JSONObject("""{"features":{"structured_labels":{"舌质":"淡红","舌苔":"薄白"}}}"""),
        )
        LocalCaptureStore.saveIntelligentAnalysis(capture, "cap_1", analysis)
        val profileId = UserProfileStore(context).activeProfile().id
        val store = HealthDataStore(context)
        // Two heart rates on different days, plus one blood pressure carrying systolic 120 and
        // diastolic 80, which renders as "120/80 mmHg".
        store.saveObservation(HomeObservation("o1", profileId, HealthObservationType.HEART_RATE, 64.0, observedAt = "2025-03-01T08:00:00Z"))
        store.saveObservation(HomeObservation("o2", profileId, HealthObservationType.HEART_RATE, 72.0, observedAt = "2025-03-05T08:00:00Z"))
        store.saveObservation(HomeObservation("o3", profileId, HealthObservationType.BLOOD_PRESSURE, 120.0, 80.0, observedAt = "2025-03-02T08:00:00Z"))
        generation++

        compose.onNodeWithText("本人 · 舌质：淡红 · 舌苔：薄白").assertExists()
        compose.onNodeWithText("120/80 mmHg").assertExists()
        val top = { text: String -> compose.onNodeWithText(text).getUnclippedBoundsInRoot().top }
        // Order is checked through the nodes' top edges. The 舌象 section sits above 心率, and the 5
        // March reading of 72 sits above the 1 March reading of 64, so the newest entries come
        // first.
        assertTrue(top("舌象") < top("心率"))
        assertTrue(top("72 次/分") < top("64 次/分"))
        compose.onNodeWithText("开始采集").assertDoesNotExist()
    }

    @Test
    fun parsedAnalysisDropsMissingAndBlankSections() {
        // An empty object yields no sections, a null formula and case overview, the fixed
        // disclaimer and the provider "local".
        val empty = ParsedTongueAnalysis.fromJson(JSONObject())
        assertTrue(empty.labels.isEmpty() && empty.candidates.isEmpty() && empty.diagnoses.isEmpty())
        assertNull(empty.formula)
        assertNull(empty.caseOverview)
        assertEquals("仅供健康记录和就医沟通参考，不构成诊断、处方或治疗建议。", empty.disclaimer)
        assertEquals("local", empty.llmProvider)

        val blank = ParsedTongueAnalysis.fromJson(
            JSONObject(
                """{"features":{"structured_labels":{"舌质":"  ","舌苔":"黄腻","其他":"x"}},
                "assessment":{"summary":"  ","disclaimer":" ","formula":{"name":" ","usage":"水煎"},
                "syndrome_candidates":[{"name":" "},"x",{"name":"湿热","evidence":["苔黄"]}],
                "indices":[{"name":"湿度","value":null},{"name":""}],
                "tongue_regions":{"舌根":"厚","舌尖":"红","舌中":""}}}""",
            ),
        )
        // The blank 舌质 value and the 其他 key are both dropped, so only 舌苔 remains.
        assertEquals(mapOf("舌苔" to "黄腻"), blank.labels)
        assertEquals("", blank.summary)
        // A formula whose name is blank is dropped entirely, even though its usage is filled in; a
        // blank disclaimer falls back to the default.
        assertNull(blank.formula)
        assertEquals(empty.disclaimer, blank.disclaimer)
        // The blank-named candidate and the non-object "x" are skipped. The remaining candidate
        // keeps its evidence and gets confidence "low" because none was given.
        assertEquals(listOf("湿热"), blank.candidates.map { it.name })
        assertEquals(listOf("苔黄"), blank.candidates.single().evidence)
        assertEquals("low", blank.candidates.single().confidence)
        // The index with an empty name is dropped, while a JSON null value is kept as a null
        // value.
        assertNull(blank.indices.single().value)
        // The region with an empty value is dropped, and the rest come out as 舌尖 then 舌根, not in
        // the order they appear in the JSON.
        assertEquals(listOf("舌尖", "舌根"), blank.tongueRegions.keys.toList())
    }

    @Test
    fun readMetadataFallsBackToDefaults() {
        val directory = LocalCaptureStore.captureDirectory(context)
        // The image gets a fixed modification time, and no tongue_1.json is written, so this
        // capture has no metadata at all.
        val image = File(directory, "tongue_1.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(1_700_000_000_000) }
        val missing = LocalCapture(image, File(directory, "tongue_1.json")).readMetadata()
        // Without metadata, createdAt comes from the image file's modification time.
        assertEquals(Instant.ofEpochMilli(1_700_000_000_000), missing.createdAt)
        assertEquals("本人" to "camera", missing.profileName to missing.source)
        assertFalse(missing.tongueCropReady)

        val metadataFile = File(directory, "tongue_2.json")
        // An unparseable created_at falls back just as a missing one does. The other fields are
        // still read, and status "ready" sets tongueCropReady.
        metadataFile.writeText("""{"created_at":"yesterday","source":"gallery","tongue_crop":{"status":"ready","message":"ok"}}""")
        val partial = LocalCapture(image, metadataFile).readMetadata()
        assertEquals(missing.createdAt, partial.createdAt)
        assertEquals("gallery", partial.source)
        assertTrue(partial.tongueCropReady)
        assertEquals("ok", partial.tongueCropMessage)
        assertEquals("", partial.modelStatus)
        assertEquals(0f, partial.brightness)

        metadataFile.writeText("not json")
        // Text that isn't JSON gives exactly the same result as having no metadata file.
        assertEquals(missing, LocalCapture(image, metadataFile).readMetadata())
    }
}
