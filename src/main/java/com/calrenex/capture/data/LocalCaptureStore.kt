/*
 * Keeps each tongue capture in app-private storage as a JPEG with a sibling JSON metadata file
 * named from the image's base name, plus an optional ".model.json" analysis payload. saveMetadata
 * writes the first JSON after capture, and applyWhiteBalance rewrites the JPEG in place. Later,
 * the remote ID and analysis results are merged into that same JSON through a read-modify-replace
 * cycle. list rebuilds LocalCapture records purely from the files on disk using this naming rule,
 * and delete removes them, so the base-name pairing is the contract everything else depends on.
 */
package com.calrenex.capture.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.calrenex.capture.guidance.GuidanceFrame
import com.calrenex.capture.guidance.TongueCropResult
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import org.json.JSONObject

object LocalCaptureStore {
    /**
     * mkdirs runs on every call so callers always get an existing directory path; its boolean
     * result is ignored.
     */
    fun captureDirectory(context: Context): File = File(context.filesDir, "captures").apply { mkdirs() }

    /**
     * The name comes from epoch milliseconds, so two calls in the same millisecond resolve to the
     * same path.
     */
    fun newImageFile(context: Context): File =
        File(captureDirectory(context), "tongue_${Instant.now().toEpochMilli()}.jpg")

    fun saveMetadata(
        context: Context,
        imageFile: File,
        guidance: GuidanceFrame,
        whiteBalance: WhiteBalanceProfile? = null,
        tongueCrop: TongueCropResult? = null,
        source: String = "camera"
    ): LocalCapture {
        // The metadata sits beside the image with the same base name, e.g. tongue_123.jpg gives
        // tongue_123.json; list and delete find it by this rule.
        val metadataFile = File(imageFile.parentFile, "${imageFile.nameWithoutExtension}.json")
        // The active profile is stored both as id and name fields and as a full JSON snapshot, so
        // the record keeps the profile as it was at capture time.
        val userProfile = UserProfileStore(context).activeProfile()
        val payload = JSONObject()
            .put("image", imageFile.name)
            .put("created_at", Instant.now().toString())
            .put("source", source)
            .put("profile_id", userProfile.id)
            .put("profile_name", userProfile.name)
            .put("profile", userProfile.toJson())
            .put("phase", guidance.phase.name)
            .put("message", guidance.message)
            .put("brightness", guidance.brightness)
            .put("overexposure", guidance.overexposure)
            .put("tongue_confidence", guidance.tongueConfidence)
            .put("stable_progress", guidance.stableProgress)
            .put("centered", guidance.centreOnScreen)
            .put("tongue_visible", guidance.tongueVisible)
        // The "white_balance" key is omitted entirely when no profile is given, rather than being
        // written as null.
        if (whiteBalance != null) {
            payload.put(
                "white_balance",
                JSONObject()
                    .put("red_gain", whiteBalance.redGain)
                    .put("green_gain", whiteBalance.greenGain)
                    .put("blue_gain", whiteBalance.blueGain)
                    .put("calibrated_at", whiteBalance.calibratedAt)
            )
        }
        var modelInputFile: File? = null
        if (tongueCrop != null) {
            // A single payload object is built once, embedded under "analysis" and also written to
            // the separate model file, so both hold the same content.
            val modelPayload = tongueCrop.analysisPayload(whiteBalance, imageFile.name)
            payload.put(
                "tongue_crop",
                JSONObject()
                    .put("image", tongueCrop.cropFile?.name ?: JSONObject.NULL)
                    .put("status", tongueCrop.status.name.lowercase())
                    .put("message", tongueCrop.message)
                    .put("face_detected", tongueCrop.faceDetected)
                    .put("confidence", tongueCrop.confidence)
                    .put(
                        "roi",
                        tongueCrop.cropBounds?.let { bounds ->
                            JSONObject()
                                .put("left", bounds.left)
                                .put("top", bounds.top)
                                .put("right", bounds.right)
                                .put("bottom", bounds.bottom)
                        } ?: JSONObject.NULL
                    )
                    .put("color_features", tongueCrop.colorFeatures?.toJson() ?: JSONObject.NULL)
                    .put("analysis", modelPayload)
            )
            // The model file is written before the metadata file, and it exists only when a crop
            // result was passed.
            modelInputFile = File(imageFile.parentFile, "${imageFile.nameWithoutExtension}.model.json")
            modelInputFile.writeText(modelPayload.toString(2), Charsets.UTF_8)
        }
        metadataFile.writeText(payload.toString(2), Charsets.UTF_8)
        // tongueImageFile is set only when the crop is model-ready, although the crop's name is
        // recorded in the JSON regardless; list later restores it whenever that file exists,
        // without this check.
        return LocalCapture(
            imageFile = imageFile,
            metadataFile = metadataFile,
            tongueImageFile = tongueCrop?.takeIf { it.isModelReady }?.cropFile,
            modelInputFile = modelInputFile
        )
    }

    /**
     * Returns false if the image is missing or undecodable, if compression fails, or if the
     * replace fails; in each of those cases the original JPEG is left as it was.
     */
    fun applyWhiteBalance(imageFile: File, profile: WhiteBalanceProfile): Boolean {
        if (!imageFile.isFile) return false
        val source = ImageBitmapLoader.loadUprightBitmap(imageFile, maxDimension = 2_800) ?: return false
        // The result is written to a temporary sibling file first and only moved over the original
        // on success.
        val output = File(imageFile.parentFile, "${imageFile.name}.white-balance.jpg")
        return try {
            val balanced = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val matrix = ColorMatrix().apply {
                // Each channel is multiplied by its gain and alpha is kept; for example, a red
                // gain of 1.2 turns 200 into 240, and results above 255 clamp to 255.
                setScale(profile.redGain, profile.greenGain, profile.blueGain, 1f)
            }
            val canvas = Canvas(balanced)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(matrix)
            }
            canvas.drawBitmap(source, 0f, 0f, paint)
            val saved = output.outputStream().use { stream ->
                balanced.compress(Bitmap.CompressFormat.JPEG, 94, stream)
            }
            // The output bitmap is freed right after compression, while the source is freed in the
            // finally block on every path after it loads.
            balanced.recycle()
            if (!saved) {
                output.delete()
                false
            } else {
                // If the atomic replace throws, the temporary file is removed and false is
                // returned.
                runCatching {
                    Files.move(
                        output.toPath(),
                        imageFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                    )
                }.isSuccess.also { replaced ->
                    if (!replaced) output.delete()
                }
            }
        } finally {
            source.recycle()
        }
    }

    /**
     * A missing key, a blank value, or an unreadable or unparsable file all yield null.
     */
    fun remoteCaptureId(capture: LocalCapture): String? = runCatching {
        JSONObject(capture.metadataFile.readText(Charsets.UTF_8))
            .optString("remote_capture_id")
            .trim()
            .takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * Returns null when the key is absent or when reading or parsing fails.
     */
    fun intelligentAnalysis(capture: LocalCapture): ParsedTongueAnalysis? = runCatching {
        JSONObject(capture.metadataFile.readText(Charsets.UTF_8))
            .optJSONObject("intelligent_analysis")
            ?.let { ParsedTongueAnalysis.fromJson(it) }
    }.getOrNull()

    fun saveRemoteCaptureId(capture: LocalCapture, remoteCaptureId: String) {
        updateMetadata(capture) { metadata ->
            metadata.put("remote_capture_id", remoteCaptureId)
        }
    }

    fun saveIntelligentAnalysis(
        capture: LocalCapture,
        remoteCaptureId: String,
        analysis: ParsedTongueAnalysis
    ) {
        updateMetadata(capture) { metadata ->
            metadata.put("remote_capture_id", remoteCaptureId)
            // The raw JSON is parsed again here, so invalid text throws before anything is written
            // and the file stays unchanged.
            metadata.put("intelligent_analysis", JSONObject(analysis.rawJson))
        }
    }

    /**
     * Any exception from reading, updating or writing propagates to the caller. The complete JSON
     * goes to a ".tmp" sibling and then atomically replaces the original, so readers see either
     * the old file or the new one.
     */
    private fun updateMetadata(capture: LocalCapture, update: (JSONObject) -> Unit) {
        val metadata = JSONObject(capture.metadataFile.readText(Charsets.UTF_8))
        update(metadata)
        val temporary = File(capture.metadataFile.parentFile, "${capture.metadataFile.name}.tmp")
        temporary.writeText(metadata.toString(2), Charsets.UTF_8)
        Files.move(
            temporary.toPath(),
            capture.metadataFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    }

    fun list(context: Context): List<LocalCapture> {
        // Results are ordered newest first by file modification time.
        return captureDirectory(context)
            .listFiles { file -> file.extension.equals("jpg", ignoreCase = true) }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .mapNotNull { imageFile ->
                val metadataFile = File(imageFile.parentFile, "${imageFile.nameWithoutExtension}.json")
                // Images with no metadata file are left out of the list.
                if (!metadataFile.isFile) return@mapNotNull null
                // Unreadable metadata or a missing crop entry becomes an empty string, which leads
                // to a null tongue image.
                val tongueImage = runCatching {
                    JSONObject(metadataFile.readText(Charsets.UTF_8))
                        .optJSONObject("tongue_crop")
                        ?.optString("image")
                        .orEmpty()
                }.getOrDefault("")
                val tongueImageFile = tongueImage
                    .takeIf { it.isNotBlank() }
                    ?.let { File(imageFile.parentFile, it).takeIf(File::isFile) }
                val modelInputFile = File(imageFile.parentFile, "${imageFile.nameWithoutExtension}.model.json")
                    .takeIf(File::isFile)
                LocalCapture(imageFile, metadataFile, tongueImageFile, modelInputFile)
            }
    }

    /**
     * The result reflects only the main image's deletion; failures on the metadata, crop or model
     * files are ignored.
     */
    fun delete(capture: LocalCapture): Boolean {
        capture.metadataFile.delete()
        capture.tongueImageFile?.delete()
        capture.modelInputFile?.delete()
        return capture.imageFile.delete()
    }
}
