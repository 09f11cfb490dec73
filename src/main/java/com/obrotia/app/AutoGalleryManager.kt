/*
 * Keeps one JSON row per album in private preferences that pairs the desired gallery configuration
 * with the configuration last published, and publishes in the background when the two differ.
 * Public calls such as register, configureAutomatic, noteUploaded and setEnabled rewrite the row
 * under one lock and then queue the album on a single worker thread. The worker copies the row
 * under the lock, calls GalleryPublisher without holding the lock, then writes back the applied
 * snapshot, the link and any error. authorize must run first: it stores the context and the
 * account that every write and every publish checks against the row's subject.
 */
package com.obrotia.app

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object AutoGalleryManager {
    private const val PREFIX = "gallery:"
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Albums with a publish queued but not yet started; every caller of schedule shown holds lock,
     * so this set is only touched under it.
     */
    private val scheduled = mutableSetOf<String>()
    /**
     * Albums whose publish is running; pauseForDeletion refuses these.
     */
    private val publishingAlbums = mutableSetOf<String>()
    private val lock = Any()
    /**
     * Both are set by authorize; while either is null, publish does nothing.
     */
    @Volatile private var context: Context? = null
    @Volatile private var account: Account? = null

    private data class Account(val token: String, val subject: String)

    private fun prefs(app: Context) = app.getSharedPreferences(scopedDataName("auto_gallery"), Context.MODE_PRIVATE)

    private fun key(album: String) = "$PREFIX$album"

    /**
     * A missing or unparsable row comes back as null, so callers treat a corrupt row as absent.
     */
    private fun read(app: Context, album: String): JSONObject? =
        prefs(app).getString(key(album), null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun write(app: Context, album: String, row: JSONObject) {
        // A failed commit throws IllegalStateException instead of being ignored.
        check(prefs(app).edit().putString(key(album), row.toString()).commit())
    }

    /**
     * The linked set keeps the stored order and drops duplicate ids.
     */
    private fun ids(config: JSONObject): MutableSet<String> {
        val set = linkedSetOf<String>()
        val files = config.optJSONArray("files") ?: JSONArray()
        for (i in 0 until files.length()) {
            val id = files.getString(i)
            // One malformed id makes require throw IllegalArgumentException and aborts the whole
            // read.
            require(Regex("[-\\w]{10,200}").matches(id))
            set.add(id)
        }
        return set
    }

    private fun putIds(config: JSONObject, values: Collection<String>) {
        val arr = JSONArray()
        values.forEach { arr.put(it) }
        config.put("files", arr)
    }

    /**
     * Rows of this subject that are enabled, which is the default when the flag is missing, and
     * whose applied snapshot differs from their config are queued with a 5 second delay.
     */
    fun authorize(app: Context, token: String, subject: String) {
        context = app.applicationContext; account = Account(token, subject)
        synchronized(lock) {
            prefs(app).all.keys.filter { it.startsWith(PREFIX) }.forEach { storageKey ->
                val album = storageKey.removePrefix(PREFIX)
                val row = read(app, album) ?: return@forEach
                if (row.optString("subject") == subject && row.optBoolean("enabled", true) && row.optString("applied") != row.optJSONObject("config")?.toString()) {
                    schedule(album, 5)
                }
            }
        }
    }

    /**
     * Only the account is cleared, so queued publishes still run and return at once.
     */
    fun disconnect() { account = null }

    /**
     * The stored config is returned as a separate object, and only when the row belongs to the
     * given subject.
     */
    fun configuration(app: Context, album: String, subject: String): JSONObject? = synchronized(lock) {
        read(app, album)?.takeIf { it.optString("subject") == subject }?.getJSONObject("config")?.let { JSONObject(it.toString()) }
    }

    /**
     * Folds the uploader's current file list into each row this account owns; noteUploaded takes
     * the lock for each album.
     */
    fun reconcileUploaded(app: Context) {
        val acting = account ?: return
        if (!AppSession.isActive()) return
        prefs(app).all.keys.filter { it.startsWith(PREFIX) }.forEach { key ->
            val album = key.removePrefix(PREFIX)
            if (read(app, album)?.optString("subject") == acting.subject) {
                noteUploaded(app, album, AutoUploadManager.uploadedFiles(app, album))
            }
        }
    }

    /**
     * Ids are merged from the incoming config, from AutoUploadManager's uploaded files and, when
     * the row already targets the same existingId and markApplied is false, from the stored
     * config.
     */
    fun register(app: Context, incoming: JSONObject, markApplied: Boolean): JSONObject = synchronized(lock) {
        val acting = account ?: return@synchronized JSONObject().put("ok", false).put("message", "Connect Google Drive first")
        val album = incoming.getString("albumId")
        val existing = incoming.getString("existingId"); require(Regex("[A-Za-z0-9_-]{1,100}").matches(album)); require(Regex("[a-f0-9]{48}").matches(existing))
        val row = read(app, album)
        // True only when a row exists, belongs to the acting subject and already points at the
        // same 48-character existingId.
        val sameExisting = row?.takeIf { it.optString("subject") == acting.subject }?.optJSONObject("config")?.optString("existingId") == existing
        val config = JSONObject(incoming.toString()).put("localDelivery", true)
        val merged = ids(config)
        if (sameExisting && !markApplied) merged.addAll(ids(row!!.getJSONObject("config")))
        val files = AutoUploadManager.uploadedFiles(app, album)
        for (i in 0 until files.length()) merged.add(files.getJSONObject(i).getString("id"))
        putIds(config, merged)
        val automatic = AutoUploadManager.status(app, album).optBoolean("enabled")
        // Error, failure count, applied snapshot and link carry over only for the same existingId;
        // updatedAt is refreshed when markApplied is set or the target changed.
        val next = JSONObject().put("subject", acting.subject).put("config", config).put("enabled", automatic)
            .put("applied", when { markApplied -> incoming.toString(); sameExisting -> row!!.optString("applied"); else -> "" })
            .put("error", if (sameExisting) row!!.optString("error") else "").put("failures", if (sameExisting) row!!.optInt("failures") else 0)
            .put("updatedAt", if (markApplied || !sameExisting) System.currentTimeMillis() else row!!.optLong("updatedAt"))
            .put("url", if (sameExisting && (row?.optString("url") ?: "").isNotEmpty()) row?.optString("url") else "https://gallery.photos.example/g/$existing/")
        write(app, album, next)
        // A 3 second publish is queued only when automatic upload is enabled for the album and the
        // stored snapshot differs from the new config.
        if (next.optBoolean("enabled") && next.optString("applied") != config.toString()) schedule(album, 3)
        status(app, album).put("ok", true)
    }

    /**
     * Turning automatic mode off only flags an existing row and never creates one.
     */
    fun configureAutomatic(app: Context, incoming: JSONObject, enabled: Boolean): JSONObject = synchronized(lock) {
        val acting = account ?: return@synchronized JSONObject().put("ok", false).put("message", "Connect Google Drive first")
        val album = incoming.getString("albumId")
        require(Regex("[A-Za-z0-9_-]{1,100}").matches(album))
        val row = read(app, album)?.takeIf { it.optString("subject") == acting.subject }
        if (!enabled) {
            row?.put("enabled", false)?.let { write(app, album, it) }
            return@synchronized status(app, album).put("ok", true)
        }
        val existing = row?.optJSONObject("config")?.optString("existingId").orEmpty()
        val config = JSONObject(incoming.toString()).put("localDelivery", true)
        // An existingId already stored wins over whatever the caller sent.
        if (existing.isNotEmpty()) config.put("existingId", row!!.getJSONObject("config").getString("existingId"))
        val configuredExisting = config.optString("existingId")
        if (configuredExisting.isNotEmpty()) require(Regex("[a-f0-9]{48}").matches(configuredExisting))
        val merged = ids(config)
        row?.optJSONObject("config")?.let { merged.addAll(ids(it)) }
        val files = AutoUploadManager.uploadedFiles(app, album)
        for (i in 0 until files.length()) merged.add(files.getJSONObject(i).getString("id"))
        putIds(config, merged)
        // updatedAt is kept from the old row; for a new row it is now when an existingId was
        // given, otherwise 0, which status treats as never published.
        val next = JSONObject().put("subject", acting.subject).put("config", config).put("enabled", true)
            .put("applied", row?.optString("applied") ?: "").put("updatedAt", if (row != null) row.optLong("updatedAt") else if (configuredExisting.isNotEmpty()) System.currentTimeMillis() else 0L)
            .put("url", row?.optString("url") ?: if (configuredExisting.isNotEmpty()) "https://gallery.photos.example/g/$configuredExisting/" else "")
            .put("error", "").put("failures", 0)
        write(app, album, next)
        // Nothing is queued while the merged id list is empty, since publish would only record the
        // no-photos error.
        if (merged.isNotEmpty() && next.optString("applied") != config.toString()) schedule(album, 2)
        status(app, album).put("ok", true)
    }

    /**
     * Adds newly uploaded ids to the stored config, for example 4 stored plus 2 new makes 6, and
     * clears the error count only when the set actually grew.
     */
    fun noteUploaded(app: Context, album: String, files: JSONArray) = synchronized(lock) {
        val row = read(app, album) ?: return@synchronized
        val acting = account ?: return@synchronized
        if (row.optString("subject") != acting.subject) return@synchronized
        val config = row.getJSONObject("config")
        val values = ids(config)
        val known = values.size
        // Ids that fail the pattern are skipped here rather than thrown, unlike in ids.
        for (i in 0 until files.length()) files.getJSONObject(i).optString("id").takeIf { it.matches(Regex("[-\\w]{10,200}")) }?.let(values::add)
        putIds(config, values); row.put("config", config); if (values.size > known) row.put("failures", 0).put("error", ""); write(app, album, row)
        if (row.optBoolean("enabled", true) && row.optString("applied") != config.toString()) schedule(album, 3)
    }

    fun setEnabled(app: Context, album: String, enabled: Boolean): JSONObject = synchronized(lock) {
        val row = read(app, album) ?: return@synchronized JSONObject().put("ok", false).put("message", "Publish this album first")
        if (row.optString("subject") != account?.subject) return@synchronized JSONObject().put("ok", false).put("message", "Connect this album's Google account")
        row.put("enabled", enabled); write(app, album, row)
        if (enabled && row.optString("applied") != row.getJSONObject("config").toString()) schedule(album, 2)
        status(app, album).put("ok", true)
    }

    /**
     * Returns the commit result instead of throwing.
     */
    fun remove(app: Context, album: String): Boolean = synchronized(lock) {
        prefs(app).edit().remove(key(album)).commit()
    }

    /**
     * Returns false while a publish for the album is running; a missing row returns true, and a
     * row owned by another subject throws IllegalStateException.
     */
    fun pauseForDeletion(app: Context, album: String, subject: String): Boolean = synchronized(lock) {
        if (album in publishingAlbums) return@synchronized false
        read(app, album)?.let { row ->
            check(row.optString("subject") == subject) { "อัลบั้มนี้ไม่ใช่ของบัญชี Google ที่เชื่อมต่อ" }
            row.put("enabled", false)
            write(app, album, row)
        }
        true
    }

    /**
     * Rows owned by another account report as disabled and not pending. pending needs at least one
     * id and a snapshot that differs, and id and url appear only once updatedAt is above 0.
     */
    fun status(app: Context, album: String): JSONObject = synchronized(lock) {
        val row = read(app, album) ?: return@synchronized JSONObject().put("enabled", false).put("pending", false)
        if (row.optString("subject") != account?.subject) return@synchronized JSONObject().put("enabled", false).put("pending", false)
        val config = row.getJSONObject("config")
        JSONObject().put("enabled", row.optBoolean("enabled", true))
            .put("pending", (config.optJSONArray("files")?.length() ?: 0) > 0 && row.optString("applied") != config.toString())
            .put("count", config.optJSONArray("files")?.length() ?: 0).put("updatedAt", row.optLong("updatedAt"))
            .put("error", row.optString("error")).put("id", if (row.optLong("updatedAt") > 0) config.optString("existingId") else "")
            .put("url", if (row.optLong("updatedAt") > 0 && config.optString("existingId").matches(Regex("[a-f0-9]{48}"))) "https://gallery.photos.example/g/${config.optString("existingId")}/" else "")
    }

    private fun schedule(album: String, seconds: Long) {
        // A second request before the task runs is dropped and keeps the earlier delay.
        if (!scheduled.add(album)) return
        worker.schedule({
            // The album leaves the set before publishing, so a change made during the publish can
            // queue another run; runCatching keeps one failure from reaching the executor.
            synchronized(lock) { scheduled.remove(album) }
            runCatching { publish(album) }
        }, seconds, TimeUnit.SECONDS)
    }

    private fun publish(album: String) {
        val app = context ?: return
        val acting = account ?: return
        if (!AppSession.isActive()) return
        // second: an existingId is present but the gallery was never confirmed as published
        val job = synchronized(lock) {
            val row = read(app, album) ?: return
            if (!row.optBoolean("enabled", true) || row.optString("subject") != acting.subject) return
            val config = row.getJSONObject("config")
            if (!config.optBoolean("localDelivery")) return
            if (row.optString("applied") == config.toString()) return
            publishingAlbums.add(album)
            // Pairs a copy of the config with the reset flag: updatedAt 0 together with an
            // existingId.
            JSONObject(config.toString()) to (row.optLong("updatedAt") == 0L && config.optString("existingId").isNotEmpty())
        }
        val config = job.first
        // A malformed id makes ids throw, which counts as zero photos here.
        val photoCount = runCatching { ids(config).size }.getOrDefault(0)
        if (photoCount < 1) {
            try {
                recordError(app, album, "ไม่มีภาพในอัลบั้มสำหรับเผยแพร่")
            } finally {
                synchronized(lock) { publishingAlbums.remove(album) }
            }
            return
        }
        try {
            // onCreated stores a new gallery id right away, so a later failure still leaves the id
            // in the row.
            val result = GalleryPublisher.publish(config, acting.token, onCreated = { id ->
                synchronized(lock) {
                    read(app, album)?.takeIf { it.optString("subject") == acting.subject }?.apply {
                        getJSONObject("config").put("existingId", id)
                        write(app, album, this)
                    }
                }
            }, reset = job.second)
            // The result is stored only if the row still belongs to this account and is still
            // enabled.
            synchronized(lock) {
                val row = read(app, album)
                if (row != null && row.optString("subject") == acting.subject && row.optBoolean("enabled", true)) {
                    config.put("existingId", result.getString("id"))
                    row.put("applied", config.toString()).put("updatedAt", System.currentTimeMillis())
                        .put("url", result.getString("url")).put("error", "").put("failures", 0)
                    write(app, album, row)
                    // If uploads changed the stored config during the publish, it no longer
                    // matches the published copy, so the album is queued again.
                    if (row.getJSONObject("config").toString() != config.toString()) schedule(album, 3)
                }
            }
            FtpService.lastEvent = "Gallery updated: QR link now has ${ids(config).size} photos"
        } catch (error: Exception) {
            recordError(app, album, error.message ?: "Gallery update failed")
            // For a reset job whose publish session expired, the stale existingId is dropped and a
            // fresh publish is queued.
            if (job.second && error.message?.contains("Publish session expired", ignoreCase = true) == true) {
                synchronized(lock) {
                    read(app, album)?.takeIf { it.optString("subject") == acting.subject && it.optLong("updatedAt") == 0L }?.apply {
                        getJSONObject("config").remove("existingId")
                        write(app, album, this)
                        schedule(album, 3)
                    }
                }
            } else if (account == acting && error.message?.contains("session expired", ignoreCase = true) != true) {
                // recordError has already raised the count, so failures go 1, 2, 3 and retries at
                // 60 seconds stop after the third failure; a missing row counts as 3.
                synchronized(lock) { if ((read(app, album)?.optInt("failures") ?: 3) < 3) schedule(album, 60) }
            }
        } finally {
            synchronized(lock) { publishingAlbums.remove(album) }
        }
    }

    /**
     * Errors are cut to 200 characters in the row and to 100 in the service event.
     */
    private fun recordError(app: Context, album: String, message: String) {
        synchronized(lock) {
            read(app, album)?.apply {
                put("error", message.take(200)); put("failures", optInt("failures") + 1); write(app, album, this)
                FtpService.lastEvent = "Gallery waiting: ${message.take(100)}"
            }
        }
    }
}
