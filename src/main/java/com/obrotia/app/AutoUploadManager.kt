/*
 * Uploads photos from the FTP inbox to the connected cloud account for albums whose automatic
 * upload is switched on, and reports per-album progress. Each album has three settings in shared
 * preferences: `owner:`, `title:` and `enabled:`. Uploads only go ahead when the album's owner
 * matches the current account's subject. `init` must run first, because it sets the context that
 * every background step needs and starts a 30-second repeating `drain` on a single worker thread.
 * `trigger` queues an extra immediate `drain`. Each `drain` handles a bounded batch and then
 * queues itself again.
 */
package com.obrotia.app

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal object AutoUploadManager {
    private data class Account(val token: String, val subject: String)

    /**
     * Every `drain` call goes through this one thread, so drains never overlap. `lastWorkedAlbum`
     * is only touched inside `drain`, so only this thread uses it.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Stays true while an immediate drain is queued but not yet started, so a burst of triggers
     * adds just one task. It is cleared when that task begins, so a trigger that arrives during a
     * running drain still queues another one.
     */
    private val queued = AtomicBoolean(false)
    /**
     * Ensures the periodic schedule is created once, however often `init` is called.
     */
    private val started = AtomicBoolean(false)
    /**
     * Held around the gallery-state check and around each upload. It is internal so that other
     * code can serialize its own writes against these.
     */
    internal val driveWriteLock = Any()
    /**
     * Null means disconnected. `drain` compares accounts with data-class equality, so
     * re-authorizing with the same token and subject does not abort a running batch.
     */
    @Volatile private var account: Account? = null
    @Volatile private var context: Context? = null
    /**
     * Passed to `UploadQueueOrder.fairOrder` so that the next drain's ordering can take into
     * account which album was served last.
     */
    private var lastWorkedAlbum: String? = null

    /**
     * Keeps the application context rather than the caller's context. `runCatching` stops a thrown
     * exception from cancelling the fixed-delay schedule, which would otherwise stop running after
     * the first failure.
     */
    fun init(app: Context) {
        context = app.applicationContext
        if (started.compareAndSet(false, true)) {
            worker.scheduleWithFixedDelay({ runCatching { drain() } }, 30, 30, TimeUnit.SECONDS)
        }
    }

    /**
     * `init` runs before the account is stored, so the `trigger` at the end has a context to work
     * with.
     */
    fun authorize(app: Context, token: String, subject: String) {
        init(app)
        account = Account(token, subject)
        DirectCloudUpload.authorize(app, subject)
        trigger()
    }

    /**
     * Once the account is null, a running `drain` stops at its next account check and later drains
     * return at once.
     */
    fun disconnect() {
        account = null
        DirectCloudUpload.disconnect()
    }

    /**
     * Returns true when any inbox item without a `driveId` belongs to an album whose `enabled`
     * flag is set. It returns false when there is no context or no account.
     */
    fun hasPendingWork(): Boolean {
        val app = context ?: return false
        val current = account ?: return false
        val prefs = app.getSharedPreferences(scopedDataName("drive_auto_upload"), Context.MODE_PRIVATE)
        val list = FtpInbox(app).list(false, current.subject)
        return (0 until list.length()).any {
            val item = list.getJSONObject(it)
            !item.has("driveId") && prefs.getBoolean("enabled:${item.optString("albumId")}", false)
        }
    }

    /**
     * Throws `IllegalStateException` unless the connected account has this owner's subject. It
     * then turns automatic upload off through `setMode`, reusing the stored title and falling back
     * to the album id.
     */
    fun pauseForCardImport(
        app: Context,
        albumId: String,
        ownerSub: String
    ): JSONObject {
        check(account?.subject == ownerSub) { "เชื่อมบัญชีเดิมก่อนนำภาพจากการ์ด" }
        val title = app.getSharedPreferences(scopedDataName("drive_auto_upload"), Context.MODE_PRIVATE)
            .getString("title:$albumId", albumId) ?: albumId
        return setMode(app, albumId, title, false)
    }

    /**
     * Returns without doing anything when the recorded owner is a different subject or there is
     * none. `commit` writes synchronously, and `check` throws if the write fails.
     */
    fun removeAlbum(app: Context, albumId: String, ownerSub: String) {
        val prefs = app.getSharedPreferences(scopedDataName("drive_auto_upload"), Context.MODE_PRIVATE)
        if (prefs.getString("owner:$albumId", null) != ownerSub) return
        check(
            prefs.edit()
                .remove("owner:$albumId")
                .remove("title:$albumId")
                .remove("enabled:$albumId")
                .commit()
        )
    }

    /**
     * The album id must be 1 to 100 letters, digits, underscores or hyphens, or `require` throws
     * `IllegalArgumentException`. When enabling, the current subject is written as owner whatever
     * was recorded before. Disabling is refused when another subject owns the album. Titles are
     * cut to 200 characters.
     */
    fun setMode(app: Context, albumId: String, title: String, enabled: Boolean): JSONObject {
        require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        init(app)
        val prefs = app.getSharedPreferences(scopedDataName("drive_auto_upload"), Context.MODE_PRIVATE)
        if (enabled) {
            val current = account ?: return JSONObject()
                .put("ok", false)
                .put("message", "Connect Google Drive before enabling automatic upload")
            prefs.edit()
                .putString("owner:$albumId", current.subject)
                .putString("title:$albumId", title.take(200))
                .putBoolean("enabled:$albumId", true)
                .apply()
            trigger()
        } else {
            val current = account ?: return JSONObject()
                .put("ok", false)
                .put("message", "Connect Google Drive before changing delivery mode")
            val owner = prefs.getString("owner:$albumId", null)
            if (owner != null && owner != current.subject) return JSONObject()
                .put("ok", false)
                .put("message", "This album belongs to another Google account")
            prefs.edit()
                .putString("owner:$albumId", current.subject)
                .putString("title:$albumId", title.take(200))
                .putBoolean("enabled:$albumId", false)
                .apply()
        }
        // `apply` updates the in-memory preferences at once, so `status` already reads the values
        // just written.
        return status(app, albumId).put("ok", true)
    }

    /**
     * Albums with no owner, or owned by a subject other than the current one, report zeros and
     * `configured` false. Otherwise each inbox item in the album is counted under the state that
     * `PhotoUploadStatus.resolve` returns, and any state other than uploading, uploaded or failed
     * counts as waiting.
     */
    fun status(app: Context, albumId: String): JSONObject {
        val prefs = app.getSharedPreferences(scopedDataName("drive_auto_upload"), Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean("enabled:$albumId", false)
        val owner = prefs.getString("owner:$albumId", null)
        if (owner == null || owner != account?.subject) {
            return JSONObject()
                .put("enabled", false)
                .put("configured", false)
                .put("ready", false)
                .put("waiting", 0)
                .put("uploading", 0)
                .put("uploaded", 0)
                .put("failed", 0)
        }
        // The owner has already been checked above, so this mainly follows `enabled`.
        val ready = enabled && owner == account?.subject
        var waiting = 0
        var uploading = 0
        var uploaded = 0
        var failed = 0
        val list = FtpInbox(app).list(false, owner)
        for (index in 0 until list.length()) {
            val item = list.getJSONObject(index)
            if (item.optString("albumId") != albumId) continue
            when (PhotoUploadStatus.resolve(
                owner,
                albumId,
                "ftp_${item.getString("id")}",
                item.optString("driveId"),
                item.optString("driveState")
            )) {
                "uploading" -> uploading++
                "uploaded" -> uploaded++
                "failed" -> failed++
                else -> waiting++
            }
        }
        return JSONObject()
            .put("enabled", enabled)
            .put("configured", true)
            .put("ready", ready)
            .put("waiting", waiting)
            .put("uploading", uploading)
            .put("uploaded", uploaded)
            .put("failed", failed)
    }

    /**
     * Builds one entry per album item that already has a `driveId`, using that `driveId` as the
     * entry's id.
     */
    fun uploadedFiles(app: Context, albumId: String): JSONArray {
        val files = JSONArray()
        val list = FtpInbox(app).list(false, account?.subject ?: "")
        for (index in 0 until list.length()) {
            val item = list.getJSONObject(index)
            if (item.optString("albumId") == albumId && item.has("driveId")) {
                files.put(JSONObject()
                    .put("id", item.getString("driveId"))
                    .put("name", item.optString("name")))
            }
        }
        return files
    }

    fun received(app: Context) {
        init(app)
        trigger()
    }

    /**
     * When the runtime is available, the session is active and work is pending, it also tries to
     * start the foreground work service. It then queues at most one immediate drain.
     */
    private fun trigger() {
        context?.let {
            if (PhotoRuntime.available() && AppSession.isActive() && hasPendingWork()) {
                runCatching { PhotoWorkService.start(it, false) }
            }
        }
        if (queued.compareAndSet(false, true)) worker.execute {
            queued.set(false)
            runCatching { drain() }
        }
    }

    private fun uploadKey(subject: String, album: String, photoId: String): String =
        CloudReceiptIdentity.uploadKey(subject, album, photoId)

    /**
     * Internal access to the same key that `drain` passes to `DirectCloudUpload`, so that other
     * code can match its receipts.
     */
    internal fun localUploadKey(subject: String, album: String, photoId: String): String =
        uploadKey(subject, album, photoId)

    private fun drain() {
        val app = context ?: return
        val current = account ?: return
        if (!AppSession.isActive()) return
        val prefs = app.getSharedPreferences(scopedDataName("drive_auto_upload"), Context.MODE_PRIVATE)
        val inbox = FtpInbox(app)
        val list = inbox.list(false, current.subject)
        val drive = DriveClient(current.token)
        val blocked = mutableSetOf<String>()
        val configured = mutableSetOf<String>()
        val confirmedReceiptIds = mutableSetOf<String>()
        // Holds the indices of snapshot items that have no `driveId` and sit in an album that is
        // enabled and owned by the current subject.
        val candidates = (0 until list.length()).filter {
            val item = list.getJSONObject(it)
            val album = item.optString("albumId")
            !item.has("driveId") &&
                prefs.getBoolean("enabled:$album", false) &&
                prefs.getString("owner:$album", null) == current.subject
        }
        val started = SystemClock.elapsedRealtime()
        var worked = 0
        for (candidateIndex in UploadQueueOrder.fairOrder(
            candidates.map { list.getJSONObject(it).optString("albumId") },
            lastWorkedAlbum
        )) {
            // Ends the batch after 4 attempted uploads, or once 20 seconds have passed with at
            // least one attempt, and queues a fresh drain for the rest. For example, with 10
            // candidates the fifth pass reaches this point, triggers and returns, and the next
            // drain continues.
            if (worked > 0 && (worked >= 4 ||
                    SystemClock.elapsedRealtime() - started >= 20_000L)) {
                trigger()
                return
            }
            val index = candidates[candidateIndex]
            // Checked for every item, because the account or session can change in the middle of a
            // batch.
            if (account != current || !AppSession.isActive()) return
            val item = list.getJSONObject(index)
            val album = item.optString("albumId")
            // Settings are checked again here because they may have changed since the candidate
            // filter ran. `driveId` still reflects the snapshot.
            if (album in blocked ||
                !prefs.getBoolean("enabled:$album", false) ||
                prefs.getString("owner:$album", null) != current.subject ||
                item.has("driveId")) continue
            // On the first item of each album in a drain, it asks the gallery which sources it
            // already holds and marks the matching local receipts uploaded. The album is counted
            // as configured even when it has no gallery id. If the album's settings changed in the
            // meantime, it is not counted, so the next item runs the check again.
            if (album !in configured) {
                try {
                    synchronized(driveWriteLock) {
                        if (account != current || !AppSession.isActive()) return
                        if (prefs.getBoolean("enabled:$album", false) &&
                            prefs.getString("owner:$album", null) == current.subject) {
                            val config = AutoGalleryManager.configuration(app, album, current.subject)
                            val galleryId = config?.optString("existingId").orEmpty()
                            if (galleryId.isNotBlank()) {
                                val sourceFiles = GalleryPublisher.request(
                                    "GET", "/api/galleries/$galleryId/state", current.token
                                ).optJSONArray("sourceFiles") ?: JSONArray()
                                val committedSourceIds = (0 until sourceFiles.length())
                                    .map { sourceFiles.getString(it) }.toSet()
                                val localReceipts = (0 until list.length())
                                    .map { list.getJSONObject(it) }
                                    .filter {
                                        it.optString("albumId") == album &&
                                            !it.has("driveId")
                                    }
                                    .map { it.getString("id") }
                                val confirmed = CloudReceiptIdentity.confirmedReceipts(
                                    current.subject,
                                    album,
                                    localReceipts,
                                    committedSourceIds
                                )
                                if (account != current || !AppSession.isActive()) return
                                // Receipts the gallery already holds are marked uploaded without sending again.
                                for (receipt in confirmed) {
                                    val sourceId = CloudReceiptIdentity.sourceId(
                                        current.subject,
                                        album,
                                        uploadKey(current.subject, album, receipt)
                                    )
                                    inbox.markDriveState(receipt, "uploaded", sourceId)
                                    confirmedReceiptIds += receipt
                                }
                            }
                            configured += album
                        }
                    }
                } catch (error: Exception) {
                    // Any failure in the check skips the album's remaining items for the rest of
                    // this drain.
                    blocked += album
                    FtpService.lastEvent = "รอตรวจภาพที่ส่งแล้ว: ${error.message ?: "เชื่อมต่อไม่สำเร็จ"}"
                    continue
                }
            }
            // The snapshot still shows these items without a `driveId`, so receipts confirmed
            // above are skipped here.
            if (item.getString("id") in confirmedReceiptIds) continue
            // A failed item is retried only 60 seconds after its last attempt. For example, an
            // item that failed 30 seconds ago is skipped, and one that failed 61 seconds ago is
            // retried.
            if (
                item.optString("driveState") == "failed" &&
                System.currentTimeMillis() - item.optLong("lastDriveAttemptAt") < 60_000L
            ) continue
            val id = item.getString("id")
            // Counts toward the batch limit even when the upload later returns null or throws.
            worked++
            lastWorkedAlbum = album
            // Paired with `end` in the `finally` block, so the in-progress marker is cleared on
            // every path.
            PhotoUploadStatus.begin(current.subject, album, "ftp_$id")
            try {
                inbox.markDriveState(id, "uploading")
                val title = prefs.getString("title:$album", album) ?: album
                // The settings are checked again under the lock. If they changed, the block
                // returns null, the item goes back to waiting, and the trailing `?: continue`
                // moves on to the next item.
                val uploaded = synchronized(driveWriteLock) {
                    if (account != current || !prefs.getBoolean("enabled:$album", false) ||
                        prefs.getString("owner:$album", null) != current.subject) return@synchronized null
                    DirectCloudUpload.upload(
                        app,
                        current.token,
                        current.subject,
                        album,
                        title,
                        inbox.file(id),
                        item.getString("name"),
                        uploadKey(current.subject, album, id)
                    )
                } ?: run {
                    inbox.markDriveState(id, "waiting")
                    return@run null
                } ?: continue
                val cloudId = uploaded.getString("id")
                inbox.markDriveState(id, "uploaded", cloudId)
                // Ids with the `local_` prefix are recorded in the inbox but not reported to the
                // gallery manager.
                if (!cloudId.startsWith("local_")) {
                    AutoGalleryManager.noteUploaded(app, album, JSONArray().put(JSONObject().put("id", cloudId)))
                }
                FtpService.lastEvent = "ส่งเข้าแกลเลอรี่แล้ว: ${item.getString("name")}"
            } catch (error: Exception) {
                val safeMessage = error.message ?: "Upload failed"
                // Wrapped so that a failure while recording the error does not replace the
                // original exception.
                runCatching { inbox.markDriveState(id, "failed", error = safeMessage) }
                FtpService.lastEvent = "รอส่งเข้าแกลเลอรี่: ${error.message ?: "ส่งภาพไม่สำเร็จ"}"
                // A 401 from the gallery asks for an authorization refresh, but only while the
                // session is active.
                if (error is GalleryRequestException &&
                    error.status == 401 &&
                    AppSession.isActive()
                ) PhotoWorkService.requestAuthorizationRefresh()
                // Skips the album's remaining items when the file still exists and the error is
                // not an `IllegalArgumentException`. Otherwise its other items are still tried.
                if (inbox.file(id).exists() && error !is IllegalArgumentException) blocked += album
            } finally {
                PhotoUploadStatus.end(current.subject, album, "ftp_$id")
            }
        }
    }
}
