/*
 * Provides a blocking HTTP client for a tongue-health service, covering sign-in, profiles, capture
 * upload and analysis, medical records, home observations, consultations and a doctor inbox. Each
 * public method builds an OkHttp request against the normalized base URL from url(), adds a Bearer
 * header where a token is given, and sends it through execute(). execute() turns network failures
 * and non-2xx statuses into ApiException and hands back an open Response. Callers close that
 * Response with use and parse its JSON body. The only shared state is the base URL, the
 * OkHttpClient and the JSON media type, so one instance can serve every call. Ids returned by
 * ensureRemoteProfile and uploadCapture are the values later passed as remoteProfileId and
 * captureId.
 */
package com.calrenex.capture.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default timeouts allow 20 s to connect and 180 s for each read or write phase, while callTimeout
 * caps the whole exchange at 240 s. This leaves room for large uploads and slow server-side
 * analysis.
 */
class TongueApiClient(
    baseUrl: String = "https://api.service.example/tongue-health/",
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .callTimeout(240, TimeUnit.SECONDS)
        .build(),
) {
    private val baseUrl = ensureTrailingSlash(baseUrl)

    fun register(
        phone: String,
        password: String,
        deviceInstallId: String = "",
        migrateSessionId: String? = null,
    ): ApiSession {
        // A null migrateSessionId is written as an explicit JSON null, so the key is always
        // present in the body.
        val body = JSONObject().put("phone", phone).put("password", password)
            .put("device_install_id", deviceInstallId)
            .put("migrate_session_id", migrateSessionId ?: JSONObject.NULL)
            .toString()
            .toRequestBody(jsonMediaType)
        val request = Request.Builder().url(url("v1/auth/register")).post(body).build()
        // use closes the response even when parsing throws. parseSession throws JSONException when
        // "user" or "access_token" is absent.
        execute(request).use { return parseSession(it) }
    }

    /**
     * The role string is sent as given and defaults to "user".
     */
    fun login(phone: String, password: String, role: String = "user"): ApiSession {
        val body = JSONObject()
            .put("phone", phone)
            .put("password", password)
            .put("role", role)
            .toString()
            .toRequestBody(jsonMediaType)
        val request = Request.Builder().url(url("v1/auth/login")).post(body).build()
        execute(request).use { return parseSession(it) }
    }

    fun createGuestSession(installationId: String): ApiSession {
        val body = JSONObject().put("installation_id", installationId).toString()
            .toRequestBody(jsonMediaType)
        val request = Request.Builder().url(url("v1/auth/guest")).post(body).build()
        execute(request).use { return parseSession(it) }
    }

    /**
     * A null body becomes an empty string, and JSONObject rejects that with JSONException. This
     * holds for every method here that parses body text this way.
     */
    fun health(): String {
        val request = Request.Builder().url(url("v1/health")).get().build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            // Returns the literal "unknown" when the service omits "version".
            return json.optString("version", "unknown")
        }
    }

    fun appVersion(): AppVersionInfo {
        val request = Request.Builder().url(url("v1/app/version")).get().build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            // Missing keys fall back to version code 0 and to the empty strings that optString
            // returns.
            return AppVersionInfo(
                versionCode = json.optInt("version_code", 0),
                versionName = json.optString("version_name"),
                downloadUrl = json.optString("download_url"),
                notes = json.optString("notes"),
            )
        }
    }

    fun ensureRemoteProfile(token: String, profile: UserProfile): String {
        // Null age, height and weight are sent as explicit JSON nulls, and the sex enum constant
        // name is lowercased. The returned "id" is the remote profile id that later calls take as
        // remoteProfileId.
        val body = JSONObject()
            .put("client_profile_id", profile.id)
            .put("name", profile.name)
            .put("sex", profile.sex.name.lowercase())
            .put("age_years", profile.ageYears ?: JSONObject.NULL)
            .put("height_cm", profile.heightCm ?: JSONObject.NULL)
            .put("weight_kg", profile.weightKg ?: JSONObject.NULL)
            .put("region", profile.region)
            .put("notes", profile.notes)
            .toString()
            .toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(url("v1/profiles"))
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            // getString throws JSONException when the response carries no "id".
            return json.getString("id")
        }
    }

    fun analyzeCapture(
        token: String,
        captureId: String,
        remoteProfileId: String,
        includeHealthContext: Boolean = true,
        questionnaire: HealthQuestionnaire? = null,
        medicalRecordIds: List<String> = emptyList(),
        observations: List<HomeObservation> = emptyList(),
    ): ParsedTongueAnalysis {
        // Model-service consent is always sent as true. The medical record ids and observations
        // are included whatever includeHealthContext is; only the questionnaire depends on that
        // flag.
        val body = JSONObject()
            .put("profile_id", remoteProfileId)
            .put("consent_to_model_service", true)
            .put("include_health_context", includeHealthContext)
            .put("medical_record_ids", JSONArray(medicalRecordIds))
            .put(
                "health_observations",
                JSONArray().apply {
                    // Only the first 100 observations in list order are sent. For example, 130
                    // entries send indices 0 to 99.
                    observations.take(100).forEach { observation ->
                        put(
                            JSONObject()
                                .put("id", observation.id)
                                .put("modality", observation.type.name.lowercase())
                                .put(
                                    "values",
                                    JSONObject().apply {
                                        // Blood pressure is split into systolic and diastolic only
                                        // when a secondary value exists. A blood-pressure reading
                                        // without one, like every other type, goes out as a single
                                        // "value".
                                        if (observation.type == HealthObservationType.BLOOD_PRESSURE && observation.secondaryValue != null) {
                                            put("systolic", observation.primaryValue)
                                            put("diastolic", observation.secondaryValue)
                                        } else {
                                            put("value", observation.primaryValue)
                                        }
                                    },
                                )
                                .put("unit", observation.type.unit)
                                .put("source", observation.source)
                                .put("note", observation.note)
                                .put("observed_at", observation.observedAt),
                        )
                    }
                },
            )
        if (includeHealthContext && questionnaire != null) {
            // The questionnaire JSON gets the remote profile id added before it is nested in the
            // body.
            body.put("questionnaire", questionnaire.toJson().put("profile_id", remoteProfileId))
        }
        val request = Request.Builder()
            .url(url("v1/tongue/captures/$captureId/analyze"))
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        execute(request).use {
            // The whole response object is the analysis, unlike doctorAiAssist, which reads it
            // from a nested "analysis" key.
            return ParsedTongueAnalysis.fromJson(JSONObject(it.body?.string().orEmpty()))
        }
    }

    fun uploadMedicalRecord(
        token: String,
        remoteProfileId: String,
        file: File,
        mimeType: String,
        originalName: String,
        recordType: String,
        datasetConsent: Boolean,
    ): ApiMedicalRecord {
        // The file part streams from disk through asRequestBody. toMediaType throws
        // IllegalArgumentException for a malformed mimeType. Model-service consent is fixed to
        // "true", and dataset consent is sent as "true" or "false".
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", originalName, file.asRequestBody(mimeType.toMediaType()))
            .addFormDataPart("profile_id", remoteProfileId)
            .addFormDataPart("record_type", recordType)
            .addFormDataPart("consent_to_model_service", "true")
            .addFormDataPart("consent_to_dataset", datasetConsent.toString())
            .build()
        val request = Request.Builder()
            .url(url("v1/medical-records"))
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        execute(request).use {
            return ApiMedicalRecord.fromJson(JSONObject(it.body?.string().orEmpty()))
        }
    }

    fun deleteMedicalRecord(token: String, recordId: String): Boolean {
        val request = Request.Builder()
            .url(url("v1/medical-records/$recordId"))
            .header("Authorization", "Bearer $token")
            .delete()
            .build()
        // Non-2xx statuses surface as ApiException from execute rather than as a false return.
        execute(request).use { return it.isSuccessful }
    }

    fun uploadCapture(
        token: String,
        imageFile: File,
        metadata: JSONObject,
        notes: String = "",
    ): RemoteCapture {
        // The result may be a temporary re-encoded JPEG rather than imageFile itself. The finally
        // block below removes it.
        val uploadFile = prepareUploadImage(imageFile)
        try {
            // The image part is always labelled image/jpeg, including when the original file
            // passes through unchanged. The full metadata is sent as capture_quality. Its
            // "lighting" sub-object, or "{}" when absent, goes out on its own. Brightness,
            // overexposure and tongue_confidence default to 0.0 when missing or non-numeric.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", uploadFile.name, uploadFile.asRequestBody("image/jpeg".toMediaType()))
                .addFormDataPart("capture_quality", metadata.toString())
                .addFormDataPart(
                    "lighting",
                    metadata.optJSONObject("lighting")?.toString() ?: "{}",
                )
                .addFormDataPart("notes", notes)
                .addFormDataPart("brightness", metadata.optDouble("brightness", 0.0).toString())
                .addFormDataPart("overexposure", metadata.optDouble("overexposure", 0.0).toString())
                .addFormDataPart("tongue_confidence", metadata.optDouble("tongue_confidence", 0.0).toString())
                .build()
            val request = Request.Builder()
                .url(url("v1/captures"))
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // The return inside use runs after the body is read, so the temp file is deleted only
            // after the upload has finished or failed.
            execute(request).use {
                val json = JSONObject(it.body?.string().orEmpty())
                return RemoteCapture(
                    id = json.getString("id"),
                    imageUrl = json.getString("image_url"),
                    createdAt = json.getString("created_at"),
                )
            }
        } finally {
            // File equality compares paths, so a file that passed through unchanged is never
            // deleted here. Only the temp copy made by prepareUploadImage is removed.
            if (uploadFile != imageFile) {
                uploadFile.delete()
            }
        }
    }

    fun uploadCapture(
        token: String,
        capture: LocalCapture,
        notes: String = "",
    ): RemoteCapture {
        // Reading or parsing the metadata file throws when it is missing or not valid JSON. No
        // partial upload happens in that case.
        val metadata = JSONObject(capture.metadataFile.readText())
        // The model-input file is optional. It is merged under "analysis" only when it exists as a
        // regular file, and its content must then be valid JSON.
        val modelInput = capture.modelInputFile
            ?.takeIf(File::isFile)
            ?.let { JSONObject(it.readText()) }
        if (modelInput != null) {
            metadata.put("analysis", modelInput)
        }
        // The cropped tongue image is preferred, and the full image is used only when no tongue
        // image is set.
        return uploadCapture(token, capture.tongueImageFile ?: capture.imageFile, metadata, notes)
    }

    fun createObservation(
        token: String,
        remoteProfileId: String,
        observation: HomeObservation,
    ): String {
        // The value layout follows the same blood-pressure rule used in analyzeCapture.
        val values = JSONObject().apply {
            if (observation.type == HealthObservationType.BLOOD_PRESSURE && observation.secondaryValue != null) {
                put("systolic", observation.primaryValue)
                put("diastolic", observation.secondaryValue)
            } else {
                put("value", observation.primaryValue)
            }
        }
        // getJSONObject below throws JSONException unless observation.toJson() contains "device",
        // "quality" and "capture_context" objects.
        val local = observation.toJson()
        val body = JSONObject()
            .put("profile_id", remoteProfileId)
            .put("modality", observation.type.name.lowercase())
            .put("values", values)
            .put("unit", observation.type.unit)
            .put("source", observation.source)
            .put("note", observation.note)
            .put("observed_at", observation.observedAt)
            .put("device", local.getJSONObject("device"))
            .put("quality", local.getJSONObject("quality"))
            .put("capture_context", local.getJSONObject("capture_context"))
        val request = Request.Builder()
            .url(url("v1/health/observations"))
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        execute(request).use {
            return JSONObject(it.body?.string().orEmpty()).getString("id")
        }
    }

    fun createConsultation(
        token: String,
        remoteProfileId: String,
        questionnaire: HealthQuestionnaire,
        tongueCaptureIds: List<String>,
        doctorId: String = "",
    ): String {
        // doctorId defaults to an empty string and is always sent. The context source is a fixed
        // tag, and the questionnaire also carries its own question as a top-level "question".
        val body = JSONObject()
            .put("profile_id", remoteProfileId)
            .put("doctor_id", doctorId)
            .put("questionnaire", questionnaire.toJson().put("profile_id", remoteProfileId))
            .put("question", questionnaire.questionForDoctor)
            .put("context", JSONObject().put("source", "android_health_screen"))
            .put("tongue_capture_ids", JSONArray(tongueCaptureIds))
            .toString()
        val request = Request.Builder()
            .url(url("v1/health/consultations"))
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(jsonMediaType))
            .build()
        execute(request).use {
            return JSONObject(it.body?.string().orEmpty()).getString("id")
        }
    }

    /**
     * A missing "items" array yields an empty list instead of an error.
     */
    fun listDoctors(token: String): List<DoctorSummary> {
        val request = Request.Builder()
            .url(url("v1/doctors"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    add(DoctorSummary.fromJson(items.getJSONObject(index)))
                }
            }
        }
    }

    fun listMyConsultations(token: String, limit: Int = 50): List<UserConsultation> {
        // addQueryParameter percent-encodes the value. With the default limit the URL ends in
        // "?limit=50".
        val request = Request.Builder()
            .url(
                url("v1/health/consultations")
                    .newBuilder()
                    .addQueryParameter("limit", limit.toString())
                    .build(),
            )
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    add(UserConsultation.fromJson(items.getJSONObject(index)))
                }
            }
        }
    }

    fun doctorInbox(token: String): Pair<List<DoctorInboxItem>, Int> {
        val request = Request.Builder()
            .url(url("v1/doctor/consultations"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            val items = json.optJSONArray("items") ?: JSONArray()
            val list = buildList {
                for (index in 0 until items.length()) {
                    add(DoctorInboxItem.fromJson(items.getJSONObject(index)))
                }
            }
            // The pending count falls back to 0 when the service omits "pending".
            return list to json.optInt("pending")
        }
    }

    fun doctorConsultationDetail(token: String, consultationId: String): DoctorConsultationDetail {
        val request = Request.Builder()
            .url(url("v1/doctor/consultations/$consultationId"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        execute(request).use {
            return parseDoctorDetail(JSONObject(it.body?.string().orEmpty()))
        }
    }

    fun replyToConsultation(token: String, consultationId: String, reply: String): Boolean {
        val body = JSONObject().put("reply", reply).toString()
        val request = Request.Builder()
            .url(url("v1/doctor/consultations/$consultationId/reply"))
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(jsonMediaType))
            .build()
        execute(request).use {
            // Returns false unless the service reports "saved" as true.
            return JSONObject(it.body?.string().orEmpty()).optBoolean("saved", false)
        }
    }

    fun doctorAiAssist(
        token: String,
        consultationId: String,
        captureId: String = "",
        question: String = "",
    ): ParsedTongueAnalysis {
        // Empty captureId and question defaults are sent as empty strings, not omitted.
        val body = JSONObject()
            .put("capture_id", captureId)
            .put("question", question)
            .toString()
        val request = Request.Builder()
            .url(url("v1/doctor/consultations/$consultationId/ai-assist"))
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody(jsonMediaType))
            .build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            // getJSONObject throws JSONException when the response lacks an "analysis" object.
            return ParsedTongueAnalysis.fromJson(json.getJSONObject("analysis"))
        }
    }

    fun downloadCaptureImage(token: String, captureId: String): Bitmap? {
        val request = Request.Builder()
            .url(url("v1/doctor/captures/$captureId/image"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        execute(request).use {
            // The whole image is held in memory as bytes. Null is returned when there is no body,
            // and decodeByteArray also returns null for bytes it cannot decode.
            val bytes = it.body?.bytes() ?: return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    fun listCaptures(token: String, limit: Int = 20, offset: Int = 0): List<RemoteCapture> {
        // offset and limit page through captures. For example, limit 20 with offset 40 asks for
        // the third page of twenty.
        val request = Request.Builder()
            .url(
                url("v1/captures")
                    .newBuilder()
                    .addQueryParameter("limit", limit.toString())
                    .addQueryParameter("offset", offset.toString())
                    .build(),
            )
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        execute(request).use {
            val json = JSONObject(it.body?.string().orEmpty())
            // Unlike listDoctors and the consultation lists, a missing "items" array here throws
            // JSONException.
            val items = json.getJSONArray("items")
            return buildList {
                for (index in 0 until items.length()) {
                    add(parseRemoteCapture(items.getJSONObject(index)))
                }
            }
        }
    }

    /**
     * The token is required. Role falls back to "user" and display name to an empty string, while
     * user id and phone must be present.
     */
    private fun parseSession(response: Response): ApiSession {
        val json = JSONObject(response.body?.string().orEmpty())
        val user = json.getJSONObject("user")
        return ApiSession(
            accessToken = json.getString("access_token"),
            user = ApiUser(
                id = user.getString("id"),
                phone = user.getString("phone"),
                role = user.optString("role", "user"),
                displayName = user.optString("display_name", ""),
            ),
        )
    }

    /**
     * Uses the same field mapping as the inline parse in uploadCapture, and any missing field
     * throws JSONException.
     */
    private fun parseRemoteCapture(json: JSONObject): RemoteCapture {
        return RemoteCapture(
            id = json.getString("id"),
            imageUrl = json.getString("image_url"),
            createdAt = json.getString("created_at"),
        )
    }

    /**
     * On success the caller owns the returned Response and must close it, which every caller here
     * does with use. On failure this method closes it first.
     */
    private fun execute(request: Request): Response {
        // SocketTimeoutException is a subclass of IOException, so it has to be caught first to get
        // the timeout message. Both cases use status code 0 to mark that no HTTP status exists.
        // The timeout message tells the user the photo is kept on the device for re-upload.
        val response = try {
            httpClient.newCall(request).execute()
        } catch (error: SocketTimeoutException) {
            throw ApiException(
                statusCode = 0,
                message = "上传或分析超时，图片较大或网络较慢。请切换 Wi-Fi 后重试；照片已保存在本机，可在记录中重新上传分析。",
            )
        } catch (error: IOException) {
            // The connection message includes the configured base URL so the user can see which
            // host was unreachable.
            throw ApiException(
                statusCode = 0,
                message = "无法连接分析服务 $baseUrl。请检查网络并关闭 VPN 或访客网络限制；如使用局域网服务，请确认手机与电脑处于同一网络且防火墙允许对应端口。",
            )
        }
        if (!response.isSuccessful) {
            // Error bodies that are not JSON, or that lack "detail", fall back to the generic
            // message through getOrDefault and ifBlank.
            val message = runCatching {
                JSONObject(response.body?.string().orEmpty()).optString("detail")
            }.getOrDefault("")
            // Closing before the throw is required, because the caller never receives this
            // response and could not release it otherwise.
            response.close()
            throw ApiException(response.code, message.ifBlank { "API request failed" })
        }
        return response
    }

    private fun url(path: String): HttpUrl {
        // The base URL is re-parsed on every call, and toHttpUrl throws IllegalArgumentException
        // if it is malformed. A path that cannot be resolved throws IllegalStateException through
        // error().
        return baseUrl.toHttpUrl().resolve(path)
            ?: error("Invalid API URL: $path")
    }

    private fun ensureTrailingSlash(value: String): String {
        return if (value.endsWith('/')) value else "$value/"
    }

    // Large images are re-encoded as a downscaled JPEG temp file; small ones, or ones that fail to
    // decode or encode, are uploaded as they are.
    private fun prepareUploadImage(imageFile: File): File {
        // Files of exactly 700,000 bytes or less are sent untouched.
        if (imageFile.length() <= UPLOAD_PASSTHROUGH_BYTES) return imageFile
        // A null bitmap from the loader makes the original file upload unchanged.
        val bitmap = ImageBitmapLoader.loadUprightBitmap(imageFile, MAX_UPLOAD_DIMENSION) ?: return imageFile
        try {
            val longSide = maxOf(bitmap.width, bitmap.height)
            val scaled =
                if (longSide > MAX_UPLOAD_DIMENSION) {
                    // For example, a 4000×3000 bitmap gives factor 1600/4000 = 0.4 and is scaled
                    // to 1600×1200.
                    val factor = MAX_UPLOAD_DIMENSION.toFloat() / longSide
                    // coerceAtLeast(1) keeps extreme aspect ratios valid. For a 10000×2 bitmap the
                    // factor is 0.16, so the height rounds 0.32 to 0, which is raised to 1.
                    Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * factor).roundToInt().coerceAtLeast(1),
                        (bitmap.height * factor).roundToInt().coerceAtLeast(1),
                        true,
                    )
                } else {
                    bitmap
                }
            return try {
                // The temp file sits next to the original, so it needs that directory to be
                // writable. An IOException from createTempFile propagates to the caller.
                val uploadFile = File.createTempFile("upload-", ".jpg", imageFile.parentFile)
                val saved = FileOutputStream(uploadFile).use { output ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, output)
                }
                // When compress reports failure, the half-written temp file is deleted and the
                // original is uploaded instead.
                if (saved) uploadFile else uploadFile.delete().let { imageFile }
            } finally {
                // The identity check keeps the source bitmap from being recycled twice when no
                // scaling happened. The outer finally recycles that one.
                if (scaled !== bitmap) scaled.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Declares UTF-8 explicitly for every JSON request body sent by this client.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private companion object {
        // Upload tuning: the byte size at or below which files pass through, the longest allowed
        // side in pixels, and the JPEG quality on a 0–100 scale.
        const val UPLOAD_PASSTHROUGH_BYTES = 700_000L
        const val MAX_UPLOAD_DIMENSION = 1600
        const val UPLOAD_JPEG_QUALITY = 90
    }
}
