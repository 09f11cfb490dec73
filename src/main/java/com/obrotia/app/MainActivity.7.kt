package com.obrotia.app

import android.graphics.Movie
import android.util.Base64
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Character caps are checked before decoding, so oversized input is rejected without
         * building the byte array. Base64 yields 3 bytes per 4 chars, so 12,000,000 chars decode
         * to at most 9,000,000 bytes and 35,000,000 to 26,250,000; the byte caps below are the
         * tighter limits.
         */
        private const val MAX_BOOTH_GIF_BASE64_CHARS = 12_000_000
        private const val MAX_GUESTBOOK_VIDEO_BASE64_CHARS = 35_000_000
        private const val MAX_BOOTH_GIF_BYTES = 8_000_000
        private const val MAX_GUESTBOOK_VIDEO_BYTES = 26_000_000

    }

    private lateinit var web: WebView
    private lateinit var drive: DriveSession
    private lateinit var appUpdates: AppUpdates
    /**
     * Pending fields are set only on the main thread.
     */
    private var pendingFolderAlbum: String? = null
    private var pendingFolderSubject: String? = null
    private var pendingBoothGif: Pair<String, ByteArray>? = null
    private var pendingGuestbookOwner: String? = null
    private var pendingGuestbookVideo: ByteArray? = null
    private var pendingFolderSource: String? = null
    /**
     * WebView calls these methods off the main thread, so anything touching the UI, pickers or
     * pending fields goes through runOnUiThread.
     */
    private inner class NativeBridge {
        @android.webkit.JavascriptInterface fun saveGuestbookVideo(data: String): String = runCatching {
            check(cameraAllowed()) { "ใช้ได้เฉพาะแอดมิน" }
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            require(data.length <= MAX_GUESTBOOK_VIDEO_BASE64_CHARS) { "วิดีโอใหญ่เกินไป" }
            val bytes = Base64.decode(data, Base64.DEFAULT)
            // The minimum of 4 guarantees that take(4) below compares four bytes.
            require(bytes.size in 4..MAX_GUESTBOOK_VIDEO_BYTES) { "ไฟล์วิดีโอไม่ถูกต้อง" }
            // WebM (EBML) signature
            require(bytes.take(4) == listOf<Byte>(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())) { "ไฟล์วิดีโอไม่ถูกต้อง" }
            runOnUiThread {
                // The bridge call returns before this runs, so sign-in, role and page may have
                // changed since the checks above. A non-null pending video means a picker is
                // already open, and a second request is refused rather than overwriting its bytes.
                if (!trusted(web.url.orEmpty()) || !cameraAllowed() || drive.currentSubject() != subject || pendingGuestbookVideo != null) {
                    cloudError("ไม่สามารถบันทึกวิดีโอได้ในขณะนี้")
                    return@runOnUiThread
                }
                pendingGuestbookVideo = bytes
                pendingGuestbookOwner = subject
                guestbookVideoPicker.launch("Obrotia-wishes-${System.currentTimeMillis()}.webm")
            }
            JSONObject().put("ok", true).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message).toString() }
        @android.webkit.JavascriptInterface fun saveBoothGif(albumId: String, data: String): String = runCatching {
            check(cameraAllowed()) { "โฟโตบูทเปิดให้แอดมินเท่านั้น" }
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            require(Regex("[A-Za-z0-9_-]{1,160}").matches(albumId))
            require(data.length in 1..MAX_BOOTH_GIF_BASE64_CHARS)
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            // The minimum covers the six-byte header slice read next.
            require(bytes.size in 14..MAX_BOOTH_GIF_BYTES)
            val header = String(bytes.copyOfRange(0, 6), Charsets.US_ASCII)
            require(header == "GIF89a")
            val movie = Movie.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("ไฟล์ GIF ไม่ถูกต้อง")
            require(movie.width() in 1..480 && movie.height() in 1..2100 && movie.duration() > 0) { "ไฟล์ GIF ไม่ถูกต้อง" }
            // Decoding can take a while, so the admin role and signed-in subject are checked again
            // before anything is queued.
            check(cameraAllowed() && drive.currentSubject() == subject)
            runOnUiThread {
                // A picker already holding GIF bytes blocks this request, and the page is told
                // saved:false.
                if (!trusted(web.url.orEmpty()) || !cameraAllowed() || drive.currentSubject() != subject || pendingBoothGif != null) {
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('booth-gif-saved',{detail:{saved:false}}))", null)
                    return@runOnUiThread
                }
                pendingBoothGif = subject to bytes
                boothGifPicker.launch("OBROTIA_BOOTH_${System.currentTimeMillis()}.gif")
            }
            // This ok only means the request was queued; the save result arrives separately.
            JSONObject().put("ok", true).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "บันทึก GIF ไม่สำเร็จ").toString() }

        @android.webkit.JavascriptInterface fun getAppVersion(): String = "1.5.0-beta91-cloudflare-preview"
        @android.webkit.JavascriptInterface fun getAppUpdateStatus(): String = appUpdates.status().toString()
        @android.webkit.JavascriptInterface fun checkAppUpdate() { appUpdates.check(manual = true) }
        @android.webkit.JavascriptInterface fun downloadAppUpdate() = runOnUiThread {
            if (runCatching { appUpdates.download() }.isFailure) cloudError("เปิดดาวน์โหลดไม่ได้ กรุณาลองอีกครั้ง")
        }
        @android.webkit.JavascriptInterface fun sendCameraReceipt(albumId: String, inboxId: String): String = runCatching {
            check(photoCameraAllowed()) { "กรุณาเข้าสู่ระบบด้วยบัญชีที่มีสิทธิ์ใช้งาน" }
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            val record = FtpInbox(this@MainActivity).record(inboxId, subject, albumId) ?: error("ไม่พบภาพในบัญชีและอัลบั้มนี้")
            check(record.optString("source") == "MobileCamera") { "เลือกภาพที่ถ่ายด้วยกล้องเท่านั้น" }
            val batch = drive.begin("ftp_$inboxId", albumId, record.getString("name"), record.getLong("size"))
            // A blank batch id means begin declined, which is treated as a refusal.
            check(batch.isNotBlank()) { "รอคิวส่งภาพเดิมให้เสร็จ" }
            check(photoCameraAllowed() && drive.currentSubject() == subject) { "บัญชีเปลี่ยนระหว่างส่งภาพ" }
            if (!drive.upload(albumId, albumId, JSONArray().put(batch).toString())) error("ยังเริ่มส่งไม่ได้ กรุณาลองอีกครั้ง")
            JSONObject().put("ok", true).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "เริ่มส่งภาพไม่สำเร็จ").toString() }

        @android.webkit.JavascriptInterface fun choosePhoneFolder(albumId: String) = runOnUiThread {
            val subject = drive.currentSubject() ?: run { cloudError("กรุณาเข้าสู่ระบบและตรวจสิทธิ์ก่อน"); return@runOnUiThread }
            if (!Regex("[A-Za-z0-9_-]{1,100}").matches(albumId) || pendingFolderAlbum != null) return@runOnUiThread
            pendingFolderAlbum = albumId; pendingFolderSubject = subject; pendingFolderSource = "PhoneFolder"; folderPicker.launch(null)
        }

        @android.webkit.JavascriptInterface fun chooseCardReaderFolder(albumId: String) = runOnUiThread {
            val subject = drive.currentSubject() ?: run { cloudError("กรุณาเข้าสู่ระบบและตรวจสิทธิ์ก่อน"); return@runOnUiThread }
            if (!Regex("[A-Za-z0-9_-]{1,100}").matches(albumId) || pendingFolderAlbum != null) return@runOnUiThread
            pendingFolderAlbum = albumId; pendingFolderSubject = subject; pendingFolderSource = "CardReader"; folderPicker.launch(null)
        }

    }
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val album = pendingFolderAlbum
        val subject = pendingFolderSubject
        val source = pendingFolderSource
        // Any exception here counts as not starting.
        val start = runCatching { uri != null && cameraAllowed() && drive.currentSubject() == subject }.getOrDefault(false)
        // Pending state is cleared before starting so that a failure cannot leave
        // pendingFolderAlbum set, which would make later folder requests return early.
        pendingFolderAlbum = null
        pendingFolderSubject = null
        pendingFolderSource = null
        if (start && album != null && subject != null && source in setOf("PhoneFolder", "CardReader")) {
            runCatching {
                if (source == "PhoneFolder") MobilePhotoFolderManager(this).start(album, subject, uri!!)
                else CardReaderManager(this).start(album, subject, uri!!)
            }.onFailure {
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('guest-photo-source-error',{detail:{}}))", null)
        }
        }
    }
}
