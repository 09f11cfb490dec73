package com.obrotia.app

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Photo booth sessions and booth gallery settings changes wait on disk per signed-in subject until
 * the gallery backend confirms them. The single-thread executor sends one item at a time and
 * fetches the booth gallery list. Booth requests carry the app session only, no Google token.
 */
object BoothCloudQueue {
    private lateinit var app: Context
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True while a send is queued or running, so pulse never starts a second one.
     */
    @Volatile private var busy = false
    private var lastRefresh = 0L
    private val pending = listOf("queued", "uploading", "failed")

    fun initialize(context: Context) {
        app = context.applicationContext
    }

    /**
     * Booth sends yield to any photo upload, publish or queued photo work.
     */
    private fun photosBusy() = PhotoRuntime.drive.status().optBoolean("uploading") ||
        PhotoRuntime.drive.status().optBoolean("publishing") || AutoUploadManager.hasPendingWork()

    private fun root(subject: String) = File(
        app.noBackupFilesDir,
        scopedDataName("booth-cloud") + "/" + MessageDigest.getInstance("SHA-256").digest(subject.toByteArray()).joinToString("") { "%02x".format(it) },
    ).apply { mkdirs() }

    private fun allowed(subject: String) = GuestbookDrive.allowed(subject)

    private fun write(file: File, value: String) = GuestbookDrive.write(file, value)

    private fun items(subject: String) = root(subject).listFiles()
        ?.filter { it.name.matches(Regex("[a-f0-9-]{36}\\.json")) }
        ?.mapNotNull { file -> runCatching { file to JSONObject(file.readText()) }.getOrNull() }
        .orEmpty()

    /**
     * Queues an item and returns its id. Its body waits in <id>.data until the backend confirms it.
     */
    private fun queue(subject: String, item: JSONObject, body: JSONObject): String {
        if (items(subject).count { it.second.optString("state") in pending } >= 30) error("คิว Photo Booth เต็ม กรุณารอส่งรายการที่ค้างก่อน")
        val id = UUID.randomUUID().toString()
        write(File(root(subject), "$id.data"), body.put("id", id).toString())
        write(File(root(subject), "$id.json"), item.put("id", id).put("state", "queued").put("createdAt", System.currentTimeMillis()).toString())
        PhotoWorkService.start(app, false)
        pulse(true)
        return id
    }

    /**
     * The page sends {albumId, title, photos: [base64 JPEG], gif: base64 GIF}; photos, the GIF or
     * both must be there.
     */
    @Synchronized
    fun enqueue(subject: String, payload: String): String {
        if (!allowed(subject)) error("Check failed.")
        val value = JSONObject(payload)
        val albumId = value.getString("albumId")
        require(Regex("[A-Za-z0-9_-]{1,160}") matches albumId)
        val photos = value.optJSONArray("photos") ?: JSONArray()
        val gif = value.optString("gif")
        require(photos.length() <= 12)
        val files = (0 until photos.length()).map { Base64.decode(photos.getString(it), Base64.NO_WRAP) }
        require(files.all { it.size > 3 && it[0] == 0xff.toByte() && it[1] == 0xd8.toByte() })
        if (gif.isNotBlank()) require(Base64.decode(gif, Base64.NO_WRAP).let { it.size >= 14 && String(it, 0, 6, Charsets.US_ASCII) == "GIF89a" })
        require(files.isNotEmpty() || gif.isNotBlank())
        require(files.sumOf { it.size } + gif.length * 3 / 4 <= 40_000_000)
        val title = value.optString("title").take(200)
        val body = JSONObject().put("albumId", albumId).put("title", title).put("photos", photos)
        if (gif.isNotBlank()) body.put("gif", gif)
        return queue(subject, JSONObject().put("kind", "session").put("albumId", albumId), body)
    }

    /**
     * The page sends {galleryId, …settings}; the settings go to the backend as they are.
     */
    @Synchronized
    fun updateGallery(subject: String, payload: String): String {
        if (!allowed(subject)) error("Check failed.")
        val settings = JSONObject(payload)
        val galleryId = settings.remove("galleryId") as? String ?: error("Check failed.")
        require(Regex("[a-f0-9]{48}") matches galleryId && settings.length() > 0 && settings.toString().length <= 8_000)
        return queue(subject, JSONObject().put("kind", "settings").put("galleryId", galleryId), settings)
    }

    private fun state(subject: String, id: String, kind: String): JSONObject {
        if (!allowed(subject)) error("Check failed.")
        require(Regex("[a-f0-9-]{36}") matches id)
        val item = JSONObject(File(root(subject), "$id.json").readText())
        require(item.getString("kind") == kind)
        return JSONObject().put("state", item.getString("state")).put("error", item.opt("error")).put("url", item.opt("url"))
    }

    fun status(subject: String, id: String) = state(subject, id, "session")

    fun settingsStatus(subject: String, id: String) = state(subject, id, "settings")

    @Synchronized
    fun refreshGalleries(subject: String) {
        if (!allowed(subject) || !AppSession.isActive()) return
        val now = SystemClock.elapsedRealtime()
        // The list is fetched at most once per 30 seconds. A confirmed send clears the stamp.
        if (lastRefresh != 0L && now - lastRefresh < 30_000) return
        lastRefresh = now
        executor.execute {
            runCatching {
                val list = GalleryPublisher.request("GET", "/api/booth/galleries", "").getJSONArray("galleries")
                if (allowed(subject)) write(File(root(subject), "galleries.json"), list.toString())
            }
        }
    }

    /**
     * The list the last refreshGalleries fetched.
     */
    fun galleries(subject: String): JSONArray {
        if (!allowed(subject)) error("Check failed.")
        return runCatching { JSONArray(File(root(subject), "galleries.json").readText()) }.getOrDefault(JSONArray())
    }

    fun hasPending(): Boolean {
        if (!::app.isInitialized || !PhotoRuntime.available()) return false
        val subject = PhotoRuntime.drive.currentSubject() ?: return false
        return allowed(subject) && items(subject).any { it.second.optString("state") in pending }
    }

    /**
     * Forced pulses also ignore each item's nextAttempt.
     */
    @Synchronized
    fun pulse(force: Boolean) {
        if (!::app.isInitialized || busy || !PhotoRuntime.available()) return
        val subject = PhotoRuntime.drive.currentSubject() ?: return
        if (!allowed(subject) || !AppSession.isActive() || photosBusy()) return
        // An item left "uploading" by a stopped process is sent again; the backend confirms a
        // repeated id without storing it twice.
        val next = items(subject)
            .filter { (_, item) -> item.optString("state") in pending && (force || item.optLong("nextAttempt") <= System.currentTimeMillis()) }
            .minByOrNull { it.second.optLong("createdAt") } ?: return
        busy = true
        executor.execute { send(next.first, next.second, subject) }
    }

    private fun send(file: File, item: JSONObject, subject: String) {
        val data = File(file.parentFile, "${item.getString("id")}.data")
        try {
            if (!allowed(subject)) error("Check failed.")
            item.put("state", "uploading").remove("error")
            write(file, item.toString())
            val path = if (item.getString("kind") == "settings") "/api/booth/galleries/${item.getString("galleryId")}" else "/api/booth/sessions"
            val result = GalleryPublisher.request("POST", path, "", JSONObject(data.readText()))
            item.put("state", "uploaded").put("url", result.getString("url")).put("galleryId", result.getString("galleryId"))
            write(file, item.toString())
            data.delete()
            lastRefresh = 0L
            refreshGalleries(subject)
        } catch (error: Exception) {
            val failures = item.optInt("attempts")
            // Backoff doubles from 30 seconds and is capped at 5 minutes.
            val delay = 30_000L * (1L shl failures.coerceIn(0, 5))
            item.put("state", "failed").put("error", error.message ?: "ส่ง Photo Booth ไม่สำเร็จ").put("attempts", failures + 1)
                .put("nextAttempt", System.currentTimeMillis() + delay.coerceAtMost(300_000))
            runCatching { write(file, item.toString()) }
        } finally {
            busy = false
            // After a success, the next queued item starts at once.
            if (item.optString("state") == "uploaded") pulse(true)
        }
    }
}
