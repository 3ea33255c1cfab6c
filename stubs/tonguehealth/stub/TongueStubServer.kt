// STAND-IN, not the real tongue-health service: a small in-memory HTTP server on 127.0.0.1 that answers
// every endpoint com.calrenex.capture.data.TongueApiClient calls, so the app can run and be tested here.
// Accounts, sessions, profiles, captures (with their images), medical records, observations,
// consultations and analyses live in memory until stop(). Doctor and admin accounts are made by the
// `doctors` and `admins` settings ("phone:password:name;..."), as an admin would. The analysis is
// StubAnalysis (its own file): plain rules over the colour numbers and questionnaire a capture sent,
// not the real model.
package tonguehealth.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private class StubHttpError(val status: Int, val detail: String) : Exception(detail)
private class Account(val id: String, val phone: String, val password: String, val role: String, val name: String)
private class Row(val id: String, var owner: String, val json: JSONObject, val bytes: ByteArray = ByteArray(0)) {
    operator fun get(key: String): String = json.optString(key)
}
private fun fail(status: Int, detail: String): Nothing = throw StubHttpError(status, detail)
private class Part(val filename: String?, val contentType: String, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}
private class ByteReply(val type: String, val bytes: ByteArray)
private class Route(val method: String, path: String, val handler: (HttpExchange, ByteArray, List<String>) -> Any) {
    val pattern = Regex(path)
}

class TongueStubServer(
    private val port: Int = 0,
    doctors: String = System.getProperty("tongue.stub.doctors", ""),
    admins: String = System.getProperty("tongue.stub.admins", ""),
    private val versionCode: Int = System.getProperty("tongue.stub.versionCode")?.toIntOrNull() ?: 19,
    private val versionName: String = System.getProperty("tongue.stub.versionName", "0.9.3"),
    private val notes: String = System.getProperty("tongue.stub.notes", ""),
    private val downloadUrl: String = System.getProperty("tongue.stub.downloadUrl", ""),
) {
    private val accounts = mutableListOf<Account>()
    private val guests = mutableMapOf<String, Account>() // installation id -> guest account
    private val tokens = mutableMapOf<String, Account>()
    private val profiles = mutableListOf<Row>()
    private val captures = mutableListOf<Row>()
    private val records = mutableListOf<Row>()
    private val observations = mutableListOf<Row>()
    private val consultations = mutableListOf<Row>()
    private val analyses = mutableListOf<Row>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var boundPort = port

    val baseUrl: String get() = "http://127.0.0.1:$boundPort/"

    init {
        listOf(Triple(doctors, "doctor", "医生"), Triple(admins, "admin", "管理员")).forEach { (setting, role, title) ->
            setting.split(';').map(String::trim).filter(String::isNotEmpty).forEach { entry ->
                val (phone, password, name) = (entry.split(':', limit = 3) + listOf("", "")).map(String::trim)
                require(phone.isNotEmpty() && password.isNotEmpty()) { "$role entry must be phone:password:name, got $entry" }
                accounts += Account(newId(role.take(3)), phone, password, role, name.ifEmpty { "$title $phone" })
            }
        }
    }

    fun start(): TongueStubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool().also(http::setExecutor)
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        boundPort = http.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private val routes = listOf(
        Route("POST", "v1/auth/register") { _, b, _ -> register(body(b)) },
        Route("POST", "v1/auth/login") { _, b, _ -> login(body(b)) },
        Route("POST", "v1/auth/guest") { _, b, _ -> guest(body(b)) },
        Route("GET", "v1/health") { _, _, _ -> JSONObject().put("status", "ok").put("version", "tongue-stub 1.0") },
        Route("GET", "v1/app/version") { _, _, _ ->
            JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("download_url", downloadUrl).put("notes", notes)
        },
        Route("POST", "v1/profiles") { ex, b, _ -> upsertProfile(auth(ex), body(b)) },
        Route("POST", "v1/captures") { ex, b, _ -> uploadCapture(auth(ex), multipart(ex, b)) },
        Route("GET", "v1/captures") { ex, _, _ -> listCaptures(auth(ex), query(ex)) },
        Route("GET", "v1/doctor/captures/([^/]+)/image") { ex, _, p -> captureImage(auth(ex), p[0]) },
        Route("POST", "v1/tongue/captures/([^/]+)/analyze") { ex, b, p -> analyze(auth(ex), p[0], body(b)) },
        Route("POST", "v1/medical-records") { ex, b, _ -> uploadRecord(auth(ex), multipart(ex, b)) },
        Route("DELETE", "v1/medical-records/([^/]+)") { ex, _, p -> deleteRecord(auth(ex), p[0]) },
        Route("POST", "v1/health/observations") { ex, b, _ -> createObservation(auth(ex), body(b)) },
        Route("POST", "v1/health/consultations") { ex, b, _ -> createConsultation(auth(ex), body(b)) },
        Route("GET", "v1/health/consultations") { ex, _, _ -> myConsultations(auth(ex), query(ex)) },
        Route("GET", "v1/doctors") { ex, _, _ -> auth(ex).let { listDoctors() } },
        Route("GET", "v1/doctor/consultations") { ex, _, _ -> inbox(auth(ex, "doctor")) },
        Route("GET", "v1/doctor/consultations/([^/]+)") { ex, _, p -> detail(auth(ex, "doctor"), p[0]) },
        Route("POST", "v1/doctor/consultations/([^/]+)/reply") { ex, b, p -> reply(auth(ex, "doctor"), p[0], body(b)) },
        Route("POST", "v1/doctor/consultations/([^/]+)/ai-assist") { ex, b, p -> aiAssist(auth(ex, "doctor"), p[0], body(b)) },
    )

    private fun handle(ex: HttpExchange) {
        var status = 200
        val reply: ByteReply = try {
            val path = ex.requestURI.path.trim('/')
            val body = ex.requestBody.readBytes()
            val matching = routes.filter { it.pattern.matches(path) }
            if (matching.isEmpty()) fail(404, "接口不存在：/$path")
            val route = matching.firstOrNull { it.method == ex.requestMethod } ?: fail(405, "不支持的请求方法 ${ex.requestMethod}")
            val params = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            when (val result = synchronized(this) { route.handler(ex, body, params) }) {
                is ByteReply -> result
                else -> ByteReply(JSON_TYPE, result.toString().toByteArray())
            }
        } catch (error: Exception) {
            val (code, detail) = when (error) {
                is StubHttpError -> error.status to error.detail
                is JSONException -> 422 to "请求数据格式不正确：${error.message}"
                else -> 500 to "服务内部错误：$error"
            }
            status = code
            ByteReply(JSON_TYPE, JSONObject().put("detail", detail).toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    // ---- request helpers ----

    private fun body(bytes: ByteArray) = JSONObject(String(bytes, Charsets.UTF_8).ifBlank { "{}" })

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun auth(ex: HttpExchange, role: String? = null): Account {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        val account = tokens[token] ?: fail(401, "登录状态已失效，请重新登录")
        if (role != null && account.role != role) fail(403, "仅医生账号可以使用医生工作台")
        return account
    }

    /** multipart/form-data: parts split at the boundary, each with its name, filename and type. */
    private fun multipart(ex: HttpExchange, body: ByteArray): Map<String, Part> {
        val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: fail(415, "需要 multipart/form-data 请求")
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, Part>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, start)
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (next < 0 || headerEnd < 0 || headerEnd > next) fail(400, "multipart 请求格式不正确")
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) {
                parts[name] = Part(
                    filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)?.replace("%22", "\""),
                    contentType = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim() ?: "text/plain",
                    bytes = body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2)), // drops the CRLF before the delimiter
                )
            }
            at = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- accounts ----

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return JSONObject().put("access_token", token).put(
            "user",
            JSONObject().put("id", account.id).put("phone", account.phone).put("role", account.role)
                .put("display_name", account.name),
        )
    }

    private fun register(b: JSONObject): JSONObject {
        val phone = b.optString("phone").trim()
        val password = b.optString("password")
        if (phone.isEmpty() || password.isEmpty()) fail(422, "请输入手机号和登录密码")
        if (accounts.any { it.phone == phone }) fail(409, "该手机号已注册，请直接登录")
        val account = Account(newId("usr"), phone, password, "user", "")
        accounts += account
        // The guest session's data (profiles, captures, records, ...) now belongs to the new account.
        val guest = guests.values.firstOrNull { !b.isNull("migrate_session_id") && it.id == b.optString("migrate_session_id") }
        if (guest != null) {
            listOf(profiles, captures, records, observations, consultations, analyses).flatten()
                .filter { it.owner == guest.id }.forEach { it.owner = account.id }
        }
        return session(account)
    }

    private fun login(b: JSONObject): JSONObject {
        val account = accounts.firstOrNull { it.phone == b.optString("phone").trim() && it.password == b.optString("password") }
            ?: fail(401, "手机号或密码错误")
        // A doctor or admin login refuses any account of another role.
        val role = b.optString("role", "user")
        val refusal = mapOf("doctor" to "该账号不是医生账号，医生账号需由管理员创建", "admin" to "该账号不是管理员账号")[role]
        if (refusal != null && account.role != role) fail(403, refusal)
        return session(account)
    }

    private fun guest(b: JSONObject): JSONObject {
        val installation = b.optString("installation_id").trim()
        if (installation.isEmpty()) fail(422, "缺少安装标识 installation_id")
        return session(guests.getOrPut(installation) { Account(newId("guest"), "guest-${installation.take(8)}", "", "guest", "匿名用户") })
    }

    private fun accountOf(id: String) = (accounts + guests.values).firstOrNull { it.id == id }

    // ---- patient data ----

    private fun ownProfile(id: String, user: Account) =
        profiles.firstOrNull { it.id == id && it.owner == user.id } ?: fail(404, "档案不存在，请重新同步使用者档案")

    /** A capture of the caller's, or one an anonymous session of this app uploaded earlier. */
    private fun ownCapture(id: String, user: Account) =
        captures.firstOrNull { it.id == id && (it.owner == user.id || guests.values.any { g -> g.id == it.owner }) }
            ?: fail(404, "舌象照片不存在：$id")

    private fun upsertProfile(user: Account, b: JSONObject): JSONObject {
        val clientId = b.optString("client_profile_id")
        val row = profiles.firstOrNull { it.owner == user.id && clientId.isNotEmpty() && it["client_profile_id"] == clientId }
            ?: Row(newId("prf"), user.id, JSONObject().put("created_at", now())).also { profiles += it }
        row.json.put("id", row.id)
        listOf("client_profile_id", "name", "sex", "age_years", "height_cm", "weight_kg", "region", "notes").forEach { row.json.put(it, b.opt(it)) }
        return row.json
    }

    private fun uploadCapture(user: Account, parts: Map<String, Part>): JSONObject {
        val image = parts["image"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(422, "缺少舌象图片")
        val id = newId("cap")
        val json = JSONObject().put("id", id).put("image_url", "${baseUrl}v1/doctor/captures/$id/image").put("created_at", now())
            .put("content_type", image.contentType)
            .put("capture_quality", JSONObject(parts["capture_quality"]?.text?.ifBlank { null } ?: "{}"))
            .put("lighting", JSONObject(parts["lighting"]?.text?.ifBlank { null } ?: "{}"))
            .put("notes", parts["notes"]?.text.orEmpty())
        listOf("brightness", "overexposure", "tongue_confidence").forEach { json.put(it, parts[it]?.text?.toDoubleOrNull() ?: 0.0) }
        captures += Row(id, user.id, json, image.bytes)
        return json.pick("id", "image_url", "created_at")
    }

    private fun listCaptures(user: Account, q: Map<String, String>): JSONObject {
        val items = captures.filter { it.owner == user.id }.reversed()
            .drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: 20)
        return JSONObject().put("items", JSONArray(items.map { it.json.pick("id", "image_url", "created_at") }))
    }

    private fun captureImage(user: Account, id: String): ByteReply {
        val capture = captures.firstOrNull { it.id == id } ?: fail(404, "舌象照片不存在")
        val allowed = capture.owner == user.id || consultations.any {
            it["doctor_id"] == user.id && id in it.json.optJSONArray("tongue_capture_ids").strings()
        }
        if (!allowed) fail(403, "无权查看该舌象照片")
        return ByteReply(capture.json.optString("content_type", "image/jpeg"), capture.bytes)
    }

    private fun analyze(user: Account, captureId: String, b: JSONObject): JSONObject {
        val capture = ownCapture(captureId, user)
        val profile = ownProfile(b.optString("profile_id"), user)
        val recordIds = b.optJSONArray("medical_record_ids").strings()
        val result = StubAnalysis.analyze(
            capture = capture.json,
            profile = profile.json,
            questionnaire = b.optJSONObject("questionnaire").takeIf { b.optBoolean("include_health_context", true) },
            observations = b.optJSONArray("health_observations").objects(),
            records = records.filter { it.owner == user.id && it.id in recordIds }.map { it.json },
            priorCount = analyses.count { it["profile_id"] == profile.id },
        ).put("capture_id", capture.id).put("profile_id", profile.id)
        analyses += Row(result.getString("id"), user.id, result)
        return result
    }

    private fun uploadRecord(user: Account, parts: Map<String, Part>): JSONObject {
        val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(422, "缺少病例文件或文件为空")
        val profile = ownProfile(parts["profile_id"]?.text.orEmpty(), user)
        val name = file.filename?.ifBlank { null } ?: "病例资料"
        val json = JSONObject().put("id", newId("rec")).put("profile_id", profile.id)
            .put("record_type", parts["record_type"]?.text?.ifBlank { null } ?: "other")
            .put("original_name", name).put("mime_type", file.contentType).put("extraction_status", "saved").put("summary", StubAnalysis.describeFile(name, file.contentType, file.bytes))
            .put("dataset_consent", parts["consent_to_dataset"]?.text == "true").put("created_at", now())
        records += Row(json.getString("id"), user.id, json)
        return json
    }

    private fun deleteRecord(user: Account, id: String): JSONObject {
        if (!records.removeIf { it.id == id && it.owner == user.id }) fail(404, "病例资料不存在")
        return JSONObject().put("id", id).put("deleted", true)
    }

    private fun createObservation(user: Account, b: JSONObject): JSONObject {
        val profile = ownProfile(b.optString("profile_id"), user)
        b.getJSONObject("values")
        val id = newId("obs")
        observations += Row(id, user.id, JSONObject(b.toString()).put("id", id).put("profile_id", profile.id).put("created_at", now()))
        return JSONObject().put("id", id)
    }

    // ---- consultations ----

    private fun createConsultation(user: Account, b: JSONObject): JSONObject {
        val doctorId = b.optString("doctor_id").trim()
        // A guest may keep its questionnaire here; asking a doctor needs a signed-in user.
        if (user.role == "doctor" || (user.role == "guest" && doctorId.isNotEmpty())) fail(403, "请先登录手机号账号后再发起问诊")
        val profile = ownProfile(b.optString("profile_id"), user)
        // The health screen sends its questionnaire with no doctor: kept for the patient, in no inbox.
        val doctor = if (doctorId.isEmpty()) null else accounts.firstOrNull { it.id == doctorId && it.role == "doctor" } ?: fail(404, "所选医生不存在")
        val captureIds = b.optJSONArray("tongue_capture_ids").strings().onEach { ownCapture(it, user) }
        val id = newId("con")
        consultations += Row(
            id, user.id,
            JSONObject().put("id", id).put("profile_id", profile.id).put("doctor_id", doctor?.id ?: "").put("doctor_name", doctor?.name ?: "")
                .put("questionnaire", b.optJSONObject("questionnaire") ?: JSONObject()).put("question", b.optString("question"))
                .put("context", b.optJSONObject("context") ?: JSONObject()).put("tongue_capture_ids", JSONArray(captureIds))
                .put("status", "submitted").put("doctor_advice", "").put("unread", true).put("created_at", now()),
        )
        return JSONObject().put("id", id).put("status", "submitted")
    }

    private fun myConsultations(user: Account, q: Map<String, String>): JSONObject {
        val items = consultations.filter { it.owner == user.id }.reversed().take(q["limit"]?.toIntOrNull() ?: 50)
        return JSONObject().put("items", JSONArray(items.map { it.json.pick("id", "status", "doctor_name", "question", "doctor_advice", "created_at") }))
    }

    private fun listDoctors(): JSONObject =
        JSONObject().put("items", JSONArray(accounts.filter { it.role == "doctor" }.map {
            JSONObject().put("id", it.id).put("display_name", it.name).put("title", "中医师")
                .put("specialty", "").put("hospital", "").put("bio", "")
        }))

    private fun doctorConsultation(doctor: Account, id: String) =
        consultations.firstOrNull { it.id == id && it["doctor_id"] == doctor.id } ?: fail(404, "问诊不存在")

    private fun patientOf(consultation: Row): JSONObject {
        val profile = profiles.firstOrNull { it.id == consultation["profile_id"] }?.json ?: JSONObject()
        return profile.pick("name", "sex", "age_years", "height_cm", "weight_kg", "region", "notes")
            .put("phone", accountOf(consultation.owner)?.phone.orEmpty())
    }

    private fun inbox(doctor: Account): JSONObject {
        val mine = consultations.filter { it["doctor_id"] == doctor.id }.reversed()
        val items = mine.map {
            val patient = patientOf(it)
            it.json.pick("id", "status", "question", "doctor_advice", "unread", "created_at")
                .put("patient_name", patient.optString("name")).put("patient_phone", patient.optString("phone"))
                .put("patient_sex", sexLabel(patient.optString("sex"))).put("patient_age", patient.opt("age_years") ?: JSONObject.NULL)
                .put("tongue_capture_count", it.json.optJSONArray("tongue_capture_ids")?.length() ?: 0)
        }
        return JSONObject().put("items", JSONArray(items)).put("pending", mine.count { it["status"] != "answered" })
    }

    private fun detail(doctor: Account, id: String): JSONObject {
        val consultation = doctorConsultation(doctor, id)
        consultation.json.put("unread", false)
        val profileId = consultation["profile_id"]
        val captureIds = consultation.json.optJSONArray("tongue_capture_ids").strings()
        val captureJson = captureIds.mapNotNull { cid -> captures.firstOrNull { it.id == cid } }.map { c ->
            c.json.pick("id", "image_url", "created_at")
                .put("latest_analysis", analyses.lastOrNull { it["capture_id"] == c.id }?.json ?: JSONObject.NULL)
        }
        val archive = JSONObject()
            .put("medical_records", JSONArray(records.filter { it["profile_id"] == profileId }
                .map { it.json.pick("id", "record_type", "original_name", "summary", "created_at") }))
            .put("analysis_history", JSONArray(analyses.filter { it["capture_id"] in captureIds }.reversed().map { it.json }))
            .put("consultation_history", JSONArray(consultations.filter { it.owner == consultation.owner && it.id != id }.reversed()
                .map { it.json.pick("id", "status", "question", "doctor_advice", "created_at") }))
        return JSONObject()
            .put("consultation", consultation.json.pick("id", "status", "question", "questionnaire", "doctor_advice", "created_at"))
            .put("patient", patientOf(consultation))
            .put("observations", JSONArray(observations.filter { it["profile_id"] == profileId }.reversed().map { it.json }))
            .put("captures", JSONArray(captureJson))
            .put("archive", archive)
    }

    private fun reply(doctor: Account, id: String, b: JSONObject): JSONObject {
        val consultation = doctorConsultation(doctor, id)
        val text = b.optString("reply").trim()
        if (text.isEmpty()) fail(422, "回复内容不能为空")
        consultation.json.put("doctor_advice", text).put("status", "answered").put("unread", false).put("answered_at", now())
        return JSONObject().put("saved", true).put("status", "answered")
    }

    private fun aiAssist(doctor: Account, id: String, b: JSONObject): JSONObject {
        val consultation = doctorConsultation(doctor, id)
        val captureIds = consultation.json.optJSONArray("tongue_capture_ids").strings()
        val captureId = b.optString("capture_id").ifBlank { captureIds.firstOrNull().orEmpty() }
        val capture = captureId.takeIf(String::isNotEmpty)?.let { cid ->
            captures.firstOrNull { it.id == cid && cid in captureIds } ?: fail(404, "该问诊不包含此舌象照片")
        }
        val profileId = consultation["profile_id"]
        val questionnaire = JSONObject(consultation.json.optJSONObject("questionnaire")?.toString() ?: "{}")
        b.optString("question").trim().takeIf(String::isNotEmpty)?.let { questionnaire.put("question_for_doctor", it) }
        val analysis = StubAnalysis.analyze(
            capture = capture?.json,
            profile = profiles.firstOrNull { it.id == profileId }?.json ?: JSONObject(),
            questionnaire = questionnaire,
            observations = observations.filter { it["profile_id"] == profileId }.reversed().map { it.json },
            records = records.filter { it["profile_id"] == profileId }.map { it.json },
            priorCount = analyses.count { it["profile_id"] == profileId },
        )
        analysis.getJSONObject("metadata").put("analysis_mode", "doctor_assist")
        return JSONObject().put("analysis", analysis)
    }

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
    }
}

internal fun newId(prefix: String) = "${prefix}_${UUID.randomUUID().toString().replace("-", "").take(12)}"

internal fun now(): String = Instant.now().toString()

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it).trim() }.filter(String::isNotEmpty)

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** The label the service sends for a profile's sex code: 男 / 女, "" when unset. */
internal fun sexLabel(code: String): String = mapOf("male" to "男", "female" to "女")[code].orEmpty()

/** A copy holding only the given keys (absent ones stay absent). */
internal fun JSONObject.pick(vararg keys: String): JSONObject =
    JSONObject().also { copy -> keys.forEach { key -> opt(key)?.let { copy.put(key, it) } } }

/** Runs the stand-in on its own: port from args[0] or -Dtongue.stub.port (default 8765). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("tongue.stub.port")?.toIntOrNull() ?: 8765
    val server = TongueStubServer(port = port).start()
    println("Tongue-health stand-in server listening on ${server.baseUrl}")
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(); stopped.countDown() })
    stopped.await()
}
