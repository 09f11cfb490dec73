package com.obrotia.app

import android.os.StatFs
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import org.json.JSONArray
import org.json.JSONObject

// This part of the class holds the JavaScript bridge inner class: the web view calls its methods to
// read and change Drive, FTP inbox, auto-upload and gallery sync state. Members used here
// but declared in other parts of the class:
//   private fun chooseGoogleAccount()
class MainActivity : ComponentActivity() {

    companion object

    private lateinit var drive: DriveSession

    inner class NativeBridge {
        @JavascriptInterface fun getRememberedAccount(): String {
            // The result is the JSON literal "null", not a Kotlin null, so the page can parse
            // every answer.
            val subject = AppSession.savedSubject() ?: return "null"
            if (!AppSession.hasSavedSession()) return "null"
            val prefs = getSharedPreferences("obrotia_account", MODE_PRIVATE)
            val email = prefs.getString("lastEmail", null)?.takeIf { it.isNotBlank() } ?: return "null"
            // A stored email belongs to another subject when lastSub differs. If lastSub is
            // missing, the email is still returned.
            if (prefs.getString("lastSub", null)?.let { it != subject } == true) return "null"
            return JSONObject()
                .put("sub", subject)
                .put("email", email)
                .put("name", prefs.getString("lastName", null)?.takeIf { it.isNotBlank() } ?: email)
                .toString()
        }

        @JavascriptInterface fun getDriveStatus(): String = drive.status().toString()
        @JavascriptInterface fun refreshDriveStorage() { drive.refreshStorageQuota() }

        @JavascriptInterface fun getDeviceStorageStatus(): String {
            // Device storage is reported only while a Drive account is signed in.
            if (drive.currentSubject() == null) return JSONObject().put("ok", false).toString()
            return runCatching {
                val stat = StatFs(filesDir.absolutePath)
                JSONObject()
                    .put("ok", true)
                    .put("total", stat.totalBytes)
                    .put("available", stat.availableBytes)
            }.getOrElse { JSONObject().put("ok", false) }.toString()
        }

        @JavascriptInterface fun refreshAccountUsage() { drive.refreshAccountUsage() }
        @JavascriptInterface fun getFtpInbox(): String =
            FtpInbox(this@MainActivity).list(accountSubject = drive.currentSubject().orEmpty()).toString()
        @JavascriptInterface fun reportLocalInboxImport(albumId: String, adopted: Int, pending: Int, error: String) {
            if (drive.currentSubject() == null) return
            // Values from the page are clamped and truncated before logging, so one call cannot
            // write an unbounded log line.
            Log.i("ObrotiaInbox", JSONObject()
                .put("albumId", albumId.take(100))
                .put("adopted", adopted.coerceIn(0, 32))
                .put("pending", pending.coerceAtLeast(0))
                .put("error", error.take(200))
                .toString())
        }
        @JavascriptInterface fun getAlbumPhotoStatuses(albumId: String, photoIdsJson: String): String {
            return runCatching {
                // Any failed require in this block, such as a bad album id, more than 1,000 ids or
                // an id outside 1..200 chars, is caught below and returned as ok=false.
                require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
                val ids = JSONArray(photoIdsJson)
                require(ids.length() <= 1_000)
                // This return leaves the whole method with ok=false when nobody is signed in.
                val accountSubject = drive.currentSubject()
                    ?: return JSONObject().put("ok", false).toString()
                val inbox = FtpInbox(this@MainActivity).list(current = false, accountSubject).let { array ->
                    buildMap {
                        repeat(array.length()) { index ->
                            val entry = array.getJSONObject(index)
                            if (entry.optString("albumId") == albumId) put("ftp_${entry.getString("id")}", entry)
                        }
                    }
                }
                val result = JSONObject()
                repeat(ids.length()) { index ->
                    val photoId = ids.getString(index)
                    require(photoId.length in 1..200)
                    // Inbox entries are keyed "ftp_" plus their id, so only photo ids in that form
                    // match. A pending inbox entry wins over the Drive status.
                    val pending = inbox[photoId]
                    val status = pending ?: drive.photoStatus(photoId, albumId)
                    val base = JSONObject().put("driveId", status.optString("driveId"))
                    result.put(
                        photoId,
                        base.put(
                            "driveState",
                            PhotoUploadStatus.resolve(
                                accountSubject,
                                albumId,
                                photoId,
                                status.optString("driveId"),
                                status.optString("driveState")
                            )
                        )
                            .put("ready", status.optBoolean("ready"))
                    )
                }
                var currentStatusResult = JSONObject().put("ok", true).put("photos", result)
                // Ends the read if the signed-in subject changed while statuses were being read.
                // The thrown error becomes an ok=false result carrying its message, so statuses
                // are never returned for the wrong account.
                check(accountSubject == drive.currentSubject()) { "บัญชีเปลี่ยนระหว่างอ่านสถานะ" }
                currentStatusResult.toString()
            }.getOrElse {
                JSONObject().put("ok", false).put("message", it.message ?: "Cannot read album status").toString()
            }
        }
        @JavascriptInterface fun claimLegacyFtpPhotos() { drive.currentSubject()?.let { FtpInbox(this@MainActivity).claimLegacy(it) } }
        /**
         * A failed chunk read returns an empty string instead of throwing into the page.
         */
        @JavascriptInterface fun readFtpChunk(id: String, offset: Long): String = runCatching {
            FtpInbox(this@MainActivity).chunk(id, offset)
        }.getOrDefault("")
        /**
         * Failures here are swallowed, and the page gets no signal.
         */
        @JavascriptInterface fun acknowledgeFtpPhoto(id: String) { runCatching { FtpInbox(this@MainActivity).acknowledge(id) } }
        @JavascriptInterface fun deleteFtpPhoto(id: String) { runCatching { FtpInbox(this@MainActivity).delete(id) } }

        @JavascriptInterface
        fun setAutoUploadMode(albumId: String, title: String, enabled: Boolean): String =
            runCatching { AutoUploadManager.setMode(applicationContext, albumId, title, enabled).toString() }
                .getOrElse {
                    JSONObject().put("ok", false).put("message", it.message ?: "Cannot change upload mode")
                        .toString()
                }

        @JavascriptInterface
        fun setAlbumDeliveryMode(
            albumId: String,
            title: String,
            enabled: Boolean,
            config: String
        ): String = runCatching {
            // Rejects configs over 1,048,576 (1024 × 1024) characters before parsing.
            require(config.length <= 1_048_576)
            val albumConfig = JSONObject(config)
            // The config must describe the same album as the albumId argument.
            require(albumConfig.getString("albumId") == albumId)
            val galleryWasEnabled =
                AutoUploadManager.status(applicationContext, albumId).optBoolean("enabled")
            val galleryResult =
                AutoGalleryManager.configureAutomatic(applicationContext, albumConfig, enabled)
            // A gallery failure returns before upload mode is touched, so nothing needs undoing.
            if (!galleryResult.optBoolean("ok")) return@runCatching galleryResult.toString()
            val uploadResult = AutoUploadManager.setMode(applicationContext, albumId, title, enabled)
            if (!uploadResult.optBoolean("ok")) {
                // If switching upload mode fails, the gallery is reconfigured with the enabled
                // flag read before any change. The caller then gets the upload failure result, not
                // the gallery one.
                AutoGalleryManager.configureAutomatic(applicationContext, albumConfig, galleryWasEnabled)
                return@runCatching uploadResult.toString()
            }
            uploadResult.put("gallery", AutoGalleryManager.status(applicationContext, albumId)).toString()
        }.getOrElse {
            JSONObject().put("ok", false).put("message", it.message ?: "Cannot change delivery mode").toString()
        }

        /**
         * On failure this returns an empty object, and the uploaded files call returns an empty
         * array.
         */
        @JavascriptInterface
        fun getAutoUploadStatus(albumId: String): String =
            runCatching { AutoUploadManager.status(applicationContext, albumId).toString() }.getOrDefault("{}")

        @JavascriptInterface
        fun getAutoUploadedFiles(albumId: String): String =
            runCatching { AutoUploadManager.uploadedFiles(applicationContext, albumId).toString() }
                .getOrDefault("[]")

        @JavascriptInterface
        fun registerPublishedGallery(config: String): String = runCatching {
            require(config.length <= 1_048_576)
            AutoGalleryManager.register(applicationContext, JSONObject(config), activate = false)
                .toString()
        }.getOrElse {
            JSONObject().put("ok", false).put("message", it.message ?: "Cannot enable gallery sync").toString()
        }

        @JavascriptInterface
        fun getGalleryAutoStatus(albumId: String): String =
            runCatching { AutoGalleryManager.status(applicationContext, albumId).toString() }
                .getOrDefault("{}")

        @JavascriptInterface
        fun setGalleryAutoSync(albumId: String, enabled: Boolean): String =
            runCatching { AutoGalleryManager.setEnabled(applicationContext, albumId, enabled).toString() }
                .getOrElse {
                    JSONObject().put("ok", false).put("message", it.message ?: "Cannot change gallery sync")
                        .toString()
                }
        @JavascriptInterface
        fun connectGoogleDrive() = runOnUiThread { chooseGoogleAccount() }
    }

}
