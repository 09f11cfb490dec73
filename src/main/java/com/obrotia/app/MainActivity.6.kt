package com.obrotia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    companion object

    private lateinit var drive: DriveSession
    lateinit var web: WebView
    /**
     * A single thread writes queued photos one at a time.
     */
    private val cameraSaves = Executors.newSingleThreadExecutor()
    private val pendingCameraSaves = AtomicInteger(0)

    inner class NativeBridge {
        @JavascriptInterface
        fun updateBoothGallery(payload: String) = runCatching {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            JSONObject().put("ok", true).put("id", BoothCloudQueue.updateGallery(subject, payload)).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message).toString() }

        @JavascriptInterface
        fun getBoothSettingsStatus(id: String) = runCatching {
            // Any failure, including a missing login, returns a fixed "failed" state instead of
            // the exception message.
            BoothCloudQueue.settingsStatus(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id).toString()
        }.getOrElse { "{\"state\":\"failed\",\"error\":\"กรุณาตรวจบัญชี\"}" }

        @JavascriptInterface
        fun openBoothGallery(url: String) {
            // matches() requires the whole string to match, so only this exact gallery URL passes:
            // 48 lowercase hex characters and a trailing slash.
            if (!cameraAllowed() || !url.matches(Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/"))) return
            // Bridge methods are not called on the UI thread, so the activity is started from
            // runOnUiThread.
            runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        @JavascriptInterface
        fun shareBoothGallery(url: String) {
            if (!cameraAllowed() || !url.matches(Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/"))) return
            runOnUiThread {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url),
                        "แชร์แกลเลอรี่ Photo Booth",
                    ),
                )
            }
        }

        @JavascriptInterface
        fun copyBoothGallery(url: String) {
            if (!cameraAllowed() || !url.matches(Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/"))) return
            runOnUiThread {
                val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("Photo Booth", url))
            }
        }

        @JavascriptInterface
        fun openGuestbookDrive(url: String) {
            if (!cameraAllowed() ||
                !url.matches(
                    Regex("""https://drive\.google\.com/(drive/folders/[A-Za-z0-9_-]{1,200}|file/d/[A-Za-z0-9_-]{1,200}/view)"""),
                )
            ) return
            runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        @JavascriptInterface
        fun shareGuestbookFolder(url: String) {
            if (!cameraAllowed() ||
                !url.matches(Regex("""https://drive\.google\.com/drive/folders/[A-Za-z0-9_-]{1,200}"""))
            ) return
            runOnUiThread {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url),
                        "แชร์โฟลเดอร์วิดีโออวยพร",
                    ),
                )
            }
        }

        @JavascriptInterface
        fun copyGuestbookFolder(url: String) {
            if (!cameraAllowed() ||
                !url.matches(Regex("""https://drive\.google\.com/drive/folders/[A-Za-z0-9_-]{1,200}"""))
            ) return
            runOnUiThread {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("วิดีโออวยพร", url))
            }
        }

        @JavascriptInterface
        fun retryBoothUpload() {
            if (cameraAllowed()) BoothCloudQueue.pulse(true)
        }

        @JavascriptInterface
        fun cameraAccessAllowed(): Boolean = cameraAllowed()

        @JavascriptInterface
        fun photoCameraAccessAllowed(): Boolean = photoCameraAllowed()

        @JavascriptInterface
        fun saveCameraPhoto(albumId: String, data: String): String =
            saveCapturedPhoto(albumId, data, null)

        @JavascriptInterface
        fun queueCameraPhoto(albumId: String, requestId: String, data: String) = runCatching {
            if (!photoCameraAllowed()) error("กรุณาเข้าสู่ระบบด้วยบัญชีที่มีสิทธิ์ใช้งาน")
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            require(albumId.matches(Regex("[A-Za-z0-9_-]{1,160}")))
            require(requestId.matches(Regex("[a-f0-9-]{36}")))
            // 41,943,040 Base64 characters (40 MiB) decode to at most 31,457,280 bytes (30 MiB),
            // which matches the limit checked after decoding.
            require(data.length in 1..41_943_040)
            // At most three photos may be waiting to be saved at a time.
            if (pendingCameraSaves.incrementAndGet() > 3) {
                pendingCameraSaves.decrementAndGet()
                error("กำลังบันทึกภาพ กรุณารอสักครู่")
            }
            try {
                cameraSaves.execute {
                    try {
                        // Passing the queuing subject makes the save fail if the account changed
                        // while the photo waited in the queue.
                        val result = JSONObject(saveCapturedPhoto(albumId, data, subject))
                        val receipt = JSONObject()
                            .put("id", requestId)
                            .put("owner", subject)
                            .put("albumId", albumId)
                            .put("ok", result.optBoolean("ok"))
                            .put("receiptId", result.optString("id"))
                            .put("message", result.optString("message"))
                        runOnUiThread {
                            // The save can finish after the activity is destroyed or the page has
                            // moved on, so the event is only sent to a live WebView whose current
                            // URL passes trusted().
                            if (!isDestroyed && ::web.isInitialized && trusted(web.url.orEmpty())) {
                                web.evaluateJavascript(
                                    "window.dispatchEvent(new CustomEvent('camera-receipt-saved'," +
                                        "{detail:$receipt}))",
                                    null,
                                )
                            }
                        }
                    } finally {
                        // Releases the slot once the save finishes, whether it succeeded or
                        // failed.
                        pendingCameraSaves.decrementAndGet()
                    }
                }
            } catch (error: Exception) {
                // If execute throws, the task never runs and its finally block never decrements,
                // so the reserved slot is released here before rethrowing.
                pendingCameraSaves.decrementAndGet()
                throw error
            }
            // "ok" here only means the photo was queued. The save result arrives later through the
            // camera-receipt-saved event, matched by requestId.
            JSONObject().put("ok", true).put("id", requestId).toString()
        }.getOrElse {
            JSONObject().put("ok", false)
                .put("message", it.message ?: "เข้าคิวบันทึกไม่สำเร็จ").toString()
        }

        private fun saveCapturedPhoto(
            albumId: String,
            data: String,
            expectedOwner: String?,
        ): String = runCatching {
            if (!photoCameraAllowed()) error("กรุณาเข้าสู่ระบบด้วยบัญชีที่มีสิทธิ์ใช้งาน")
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            expectedOwner?.let {
                check(it == subject) { "บัญชีเปลี่ยนระหว่างถ่ายภาพ" }
            }
            require(albumId.matches(Regex("[A-Za-z0-9_-]{1,160}")))
            require(data.length in 1..41_943_040)
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            // The 5-byte floor rejects payloads that decode to almost nothing.
            require(bytes.size in 5..31_457_280) {
                "ไฟล์กล้องต้องไม่เกิน 30 MB"
            }
            val inbox = FtpInbox(applicationContext)
            val temporary = File(inbox.staging, "camera-${UUID.randomUUID()}.part")
            try {
                temporary.writeBytes(bytes)
                // This repeats the access and account checks after the write, because the account
                // may change while a large file is being written.
                check(photoCameraAllowed() && drive.currentSubject() == subject) {
                    "บัญชีเปลี่ยนระหว่างถ่ายภาพ"
                }
                val id = inbox.commit(
                    temporary,
                    "OBROTIA_${System.currentTimeMillis()}.JPG",
                    albumId,
                    subject,
                    "MobileCamera",
                )
                AutoUploadManager.received(applicationContext)
                JSONObject().put("ok", true).put("id", id).toString()
            } finally {
                // This runs on every path, so a failed save leaves no .part file in staging.
                temporary.delete()
            }
        }.getOrElse {
            JSONObject().put("ok", false)
                .put("message", it.message ?: "บันทึกภาพไม่สำเร็จ")
                .toString()
        }
    }

}
