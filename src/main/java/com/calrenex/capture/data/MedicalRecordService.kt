/*
 * Copies a user-picked document from a content URI into the app cache, checks its size and type,
 * and uploads it to the remote API under the user's profile. upload gets or creates an anonymous
 * session and makes sure the remote profile exists. It then imports the URI through importUri,
 * sends the cached file, indexes the returned record with MedicalRecordStore, and always deletes
 * the cache copy. delete removes a record remotely and drops its local index entry only when the
 * server confirms.
 */
package com.calrenex.capture.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MedicalRecordService(context: Context) {
  private val appContext = context.applicationContext
  /**
   * Size cap of 20 × 1024 × 1024 = 20,971,520 bytes. readLimited enforces it while streaming, and
   * importUri checks it again after reading.
   */
  private val maxBytes = 20 * 1024 * 1024

  suspend fun upload(
    uri: Uri,
    profile: UserProfile,
    recordType: String,
    datasetConsent: Boolean,
  ): LocalMedicalRecord = withContext(Dispatchers.IO) {
    val preferences = AppPreferences(appContext)
    val accountStore = AccountStore(appContext)
    val apiClient = TongueApiClient(preferences.apiBaseUrl)
    // With no stored session, a guest session is created for this installation and saved, then
    // read back, so the token used is the one the store holds; if that read fails, upload throws.
    val session =
      accountStore.session() ?: run {
        val guest = apiClient.createGuestSession(accountStore.installationId())
        accountStore.save(guest)
        accountStore.session() ?: error("无法保存本机匿名分析会话")
      }
    val remoteProfileId = apiClient.ensureRemoteProfile(session.accessToken, profile)
    // The import runs only after the session and remote profile calls have succeeded, so a failure
    // there leaves no cache file. From here on, the finally block owns the file.
    val source = importUri(uri)
    try {
      val remote =
        apiClient.uploadMedicalRecord(
          token = session.accessToken,
          remoteProfileId = remoteProfileId,
          file = source.file,
          mimeType = source.mimeType,
          originalName = source.displayName,
          recordType = recordType,
          datasetConsent = datasetConsent,
        )
      // Indexed under the local profile id, which MedicalRecordStore.list filters on.
      LocalMedicalRecord.fromApi(remote).copy(profileId = profile.id).also { MedicalRecordStore.save(appContext, it) }
    } finally {
      // Runs on success and on failure, because only the server response is persisted locally,
      // never the file.
      source.file.delete()
    }
  }

  suspend fun delete(record: LocalMedicalRecord): Boolean = withContext(Dispatchers.IO) {
    val preferences = AppPreferences(appContext)
    val accountStore = AccountStore(appContext)
    // With no session, nothing is deleted remotely or locally.
    val session = accountStore.session() ?: return@withContext false
    val apiClient = TongueApiClient(preferences.apiBaseUrl)
    val deleted = apiClient.deleteMedicalRecord(session.accessToken, record.remoteId)
    // A failed remote delete leaves the local entry in place, so the record stays listed.
    if (deleted) MedicalRecordStore.delete(appContext, record.remoteId)
    deleted
  }

  private data class ImportedRecord(
    val file: File,
    val mimeType: String,
    val displayName: String,
  )

  private fun importUri(uri: Uri): ImportedRecord {
    val resolver = appContext.contentResolver
    /**
     * Yields null when the provider returns no cursor or no row.
     */
    val queriedName =
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      }
    val displayName =
      queriedName?.takeIf(String::isNotBlank) ?: "病例资料-${Instant.now().toEpochMilli()}"
    val bytes =
      resolver.openInputStream(uri)?.use { input -> readLimited(input) }
        ?: error("无法读取所选病例文件")
    /**
     * The type is taken from the leading bytes, not from the declared type or name. Each length
     * guard comes before the indexing or copyOfRange it protects.
     */
    if (bytes.isEmpty()) error("所选病例文件为空")
    if (bytes.size > maxBytes) error("病例文件不能超过 20 MB")
    val looksPdf = bytes.size >= 5 && bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray())
    val looksJpeg = bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
    val looksPng =
      bytes.size >= 8 &&
        bytes.copyOfRange(0, 8).contentEquals(
          byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
        )
    /**
     * A PDF is written unchanged and wins over the image checks.
     */
    if (looksPdf) {
      val file = File(appContext.cacheDir, "medical-record-${Instant.now().toEpochMilli()}.pdf")
      file.writeBytes(bytes)
      return ImportedRecord(file, "application/pdf", ensurePdfName(displayName))
    }
    if (looksJpeg || looksPng) {
      // The extension and MIME type follow whichever image signature matched.
      val extension = if (looksPng) "png" else "jpg"
      val mimeType = if (looksPng) "image/png" else "image/jpeg"
      val file = File(appContext.cacheDir, "medical-record-${Instant.now().toEpochMilli()}.$extension")
      file.writeBytes(bytes)
      return ImportedRecord(file, mimeType, ensureImageName(displayName, extension))
    }
    /**
     * Any other format BitmapFactory can decode is re-encoded as JPEG at quality 92; bytes it
     * cannot decode throw.
     */
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("该文件既不是可识别的图片，也不是 PDF")
    val file = File(appContext.cacheDir, "medical-record-${Instant.now().toEpochMilli()}.jpg")
    try {
      FileOutputStream(file).use { output ->
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) error("无法转换病例图片格式")
      }
    } finally {
      // Frees the bitmap's pixel memory even when compress fails or throws.
      bitmap.recycle()
    }
    return ImportedRecord(file, "image/jpeg", ensureImageName(displayName, "jpg"))
  }

  /**
   * Reads in 64 KiB chunks and throws as soon as the running total passes maxBytes, before writing
   * that chunk, so the output never holds more than maxBytes.
   */
  private fun readLimited(stream: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    var total = 0
    while (true) {
      val count = stream.read(buffer)
      if (count < 0) break
      total += count
      if (total > maxBytes) error("病例文件不能超过 20 MB")
      output.write(buffer, 0, count)
    }
    return output.toByteArray()
  }

  /**
   * Replaces only the last extension. For example, "scan.report.png" becomes "scan.report.pdf",
   * and a name with no dot, such as "scan", becomes "scan.pdf".
   */
  private fun ensurePdfName(name: String): String {
    val stem = name.substringBeforeLast('.', name)
    return "$stem.pdf"
  }

  /**
   * Works the same way: ("photo.heic", "jpg") gives "photo.jpg".
   */
  private fun ensureImageName(name: String, extension: String): String {
    val stem = name.substringBeforeLast('.', name)
    return "$stem.$extension"
  }
}
