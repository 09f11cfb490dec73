/*
 * Stages guestbook video clips that arrive as Base64 chunks into per-account files under the
 * no-backup directory, then uploads them one at a time to Google Drive through a resumable
 * session. begin creates a JSON record and an empty .part file, append grows that file at an exact
 * offset, and commit checks its length and header, records an MD5, renames it to .webm and marks
 * the record waiting. pulse picks the oldest eligible record and runs uploadFile on a
 * single-thread executor, which also runs authorization checks and gallery refreshes. The busy and
 * authorizing flags and the throttle timestamps are shared between caller threads and that
 * executor, and every public entry point first checks allowed for the current subject.
 */
package com.obrotia.app

import android.accounts.Account
import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Base64
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object GuestbookDrive {
    private lateinit var app: Context
    /**
     * One thread, so uploads, token checks and gallery refreshes run one after another and never
     * in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True from the moment pulse schedules an upload until uploadFile's finally clears it, so at
     * most one upload is queued or running.
     */
    @Volatile private var busy = false
    /**
     * Set while a token is being checked or a silent renewal is in flight; connectionStatus
     * reports it and refreshAuthorization will not start a second renewal.
     */
    @Volatile private var authorizing = false
    /**
     * elapsedRealtime of the last scheduled upload; a non-forced pulse waits 30 seconds after it.
     */
    private var lastAttempt = 0L
    private var lastAuthorizationRefresh = 0L
    private var lastRefresh = 0L
    /**
     * Album of the last accepted refresh; asking for a different album bypasses the 30-second
     * throttle.
     */
    private var lastRefreshAlbum = ""

    fun initialize(context: Context) {
        app = context.applicationContext
    }

    /**
     * True while photo uploads, publishing, auto uploads or the booth queue have work; video
     * uploads yield to them, both before starting and between chunks.
     */
    private fun photosBusy() = PhotoRuntime.drive.status().optBoolean("uploading") ||
        PhotoRuntime.drive.status().optBoolean("publishing") ||
        AutoUploadManager.hasPendingWork() || BoothCloudQueue.hasPending()

    /**
     * Lowercase hex SHA-256, used so the subject string itself is not a path segment.
     */
    private fun hash(value: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(value)
        .joinToString("") { "%02x".format(it) }

    /**
     * Per-account directory, created on each call; records, staged clips, the token and the
     * gallery cache all live here.
     */
    private fun root(subject: String) = File(
        app.noBackupFilesDir,
        scopedDataName("guestbook-drive") + "/" + hash(subject.toByteArray()),
    ).apply { mkdirs() }

    /**
     * Checked again after network calls and before writes, because the signed-in account or admin
     * status can change while a request is running.
     */
    internal fun allowed(subject: String) = PhotoRuntime.available() &&
        PhotoRuntime.drive.currentSubject() == subject &&
        PhotoRuntime.drive.status().optBoolean("isAdmin")

    /**
     * AtomicFile leaves either the old or the new content after a crash; on failure the temporary
     * file is discarded and the exception is rethrown.
     */
    internal fun write(file: File, value: String) {
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(value.toByteArray())
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * Returns the stored token only if it was saved less than 2,400,000 ms (40 minutes) ago by
     * wall clock; a negative age, a missing file or bad JSON give null. Example: saved at
     * 1,000,000, now 3,500,000, age 2,500,000, so null.
     */
    private fun credentials(subject: String): String? = runCatching {
        val value = JSONObject(File(root(subject), "authorization.json").readText())
        val age = System.currentTimeMillis() - value.getLong("at")
        if (age !in 0L until 2_400_000L) null else value.getString("token")
    }.getOrNull()

    /**
     * Runs on the executor: the token must belong to the same subject and must be able to list
     * Drive folders before it is stored. Any failure stores its message in connection.json, and
     * finally always clears authorizing and forces a pulse.
     */
    private fun finishAuthorization(subject: String, token: String) {
        try {
            if (!allowed(subject)) error("Check failed.")
            val drive = DriveClient(token)
            if (drive.user().getString("sub") != subject) error("ต้องใช้บัญชี Google เดียวกับบัญชีในแอป")
            drive.guestbookFolders()
            if (!allowed(subject)) error("Check failed.")
            write(File(root(subject), "authorization.json"), JSONObject().put("token", token).put("at", System.currentTimeMillis()).toString())
            write(File(root(subject), "connection.json"), JSONObject().put("connected", true).toString())
            // Cleared so the next pulse after connecting is not held back by the 30-second
            // throttle.
            lastAttempt = 0L
            PhotoWorkService.start(app, false)
            refresh(subject)
        } catch (error: Exception) {
            runCatching { write(File(root(subject), "connection.json"), JSONObject().put("error", error.message).toString()) }
        } finally {
            authorizing = false
            pulse(true)
        }
    }

    fun acceptAuthorization(owner: String, token: String) {
        // Set before queuing so connectionStatus shows the check as in progress at once.
        authorizing = true
        executor.execute { finishAuthorization(owner, token) }
    }

    /**
     * connection.json may hold an old error; connected is recomputed from whether an unexpired
     * token exists, not read from the file.
     */
    fun connectionStatus(owner: String): JSONObject {
        if (!allowed(owner)) error("Check failed.")
        val value = runCatching { JSONObject(File(root(owner), "connection.json").readText()) }.getOrDefault(JSONObject())
        return value.put("connected", credentials(owner) != null).put("authorizing", authorizing)
    }

    /**
     * Repeating begin with an existing id returns it unchanged if album and size match and throws
     * if they differ. Only id, albumId, title (cut to 200 characters) and size are taken from the
     * payload.
     */
    @Synchronized
    fun begin(owner: String, payload: String): String {
        if (!allowed(owner)) error("Check failed.")
        val request = JSONObject(payload).let {
            JSONObject()
                .put("id", it.getString("id"))
                .put("albumId", it.getString("albumId"))
                .put("title", it.optString("title").take(200))
                .put("size", it.getLong("size"))
        }
        // Only lowercase hex and hyphens, so the id cannot contain path separators when used as a
        // file name.
        require(Regex("[a-f0-9-]{36}") matches request.getString("id"))
        require(Regex("[A-Za-z0-9_-]{1,160}") matches request.getString("albumId"))
        // The minimum of 4 bytes lets commit always read the 4-byte header.
        require(request.getLong("size") in 4..26_000_000)
        val directory = root(owner)
        val metadata = File(directory, "${request.getString("id")}.json")
        if (metadata.exists()) {
            val saved = JSONObject(metadata.readText())
            if (saved.getString("albumId") != request.getString("albumId") || saved.getLong("size") != request.getLong("size")) error("Check failed.")
            return request.getString("id")
        }
        // The quota covers every .part and .webm on disk: at most 30 files and 500,000,000 bytes
        // including the new clip. Example: 29 files totaling 490,000,000 plus a 20,000,000 request
        // gives 510,000,000, so it is rejected.
        val staged = directory.listFiles()
            ?.filter { it.extension == "part" || it.extension == "webm" }
            .orEmpty()
        val used = staged.sumOf { it.length() }
        if (staged.size >= 30 || used + request.getLong("size") > 500_000_000) error("คิววิดีโอเต็ม กรุณาส่งคลิปที่ค้างก่อน")
        request.put("state", "staging")
            .put("createdAt", System.currentTimeMillis())
            .put("name", "Wishes-${System.currentTimeMillis()}-${request.getString("id")}.webm")
        // The record is written before the empty .part file is created.
        write(metadata, request.toString())
        File(directory, "${request.getString("id")}.part").createNewFile()
        return request.getString("id")
    }

    /**
     * Once the record has left staging it returns true without writing, so a repeated chunk after
     * commit does nothing. Otherwise the chunk must start exactly at the current file length: with
     * a 262,144-byte .part, offset must be 262,144, and a replay at 0 fails.
     */
    @Synchronized
    fun append(owner: String, id: String, offset: Long, data: String): Boolean {
        if (!allowed(owner)) error("Check failed.")
        require(Regex("[a-f0-9-]{36}") matches id)
        require(data.length <= 400_000)
        val metadata = JSONObject(File(root(owner), "$id.json").readText())
        if (metadata.optString("state") != "staging") return true
        val chunk = Base64.decode(data, Base64.NO_WRAP)
        // The decoded chunk may be at most 262,144 bytes and must not grow the file past the
        // declared size.
        require(chunk.isNotEmpty() && chunk.size <= 262_144)
        val file = File(root(owner), "$id.part")
        require(file.length() == offset && offset + chunk.size <= metadata.getLong("size"))
        file.appendBytes(chunk)
        return true
    }

    /**
     * Uses the .webm if an earlier commit already renamed the file but failed before saving,
     * otherwise the .part. Returns true without change if the record is no longer staging.
     */
    @Synchronized
    fun commit(owner: String, id: String): Boolean {
        if (!allowed(owner)) error("Check failed.")
        require(Regex("[a-f0-9-]{36}") matches id)
        val directory = root(owner)
        val metadata = File(directory, "$id.json")
        val request = JSONObject(metadata.readText())
        if (request.optString("state") != "staging") return true
        val partial = File(directory, "$id.part")
        val webm = File(directory, "$id.webm")
        val file = if (webm.exists()) webm else partial
        require(file.length() == request.getLong("size"))
        // The file has to start with the EBML header of a WebM file.
        require(file.inputStream().use { stream -> ByteArray(4).let { stream.read(it) == 4 && it.contentEquals(byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte())) } })
        // The MD5 is later compared with the checksum Drive reports for the uploaded file.
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { stream ->
            val buffer = ByteArray(1024 * 256)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Renamed only after the checks and hash, so a rejected clip stays a .part that
        // removeIncomplete can delete.
        if (!webm.exists()) {
            if (!partial.renameTo(webm)) error("Check failed.")
        }
        // waiting makes the record eligible for pulse and hasPending.
        request.put("md5", digest.digest().joinToString("") { "%02x".format(it) }).put("state", "waiting")
        write(metadata, request.toString())
        PhotoWorkService.start(app, false)
        pulse(true)
        return true
    }

    /**
     * The upload session URL and MD5 are dropped from each row; stagedBytes is the .part length,
     * which is 0 once renamed to .webm. Unreadable records are skipped.
     */
    fun rows(owner: String): JSONArray {
        if (!allowed(owner)) error("Check failed.")
        val values = root(owner).listFiles()
            ?.filter { it.name.matches(Regex("[a-f0-9-]{36}\\.json")) }
            ?.mapNotNull { file -> runCatching { JSONObject(file.readText()).also { it.remove("uploadUrl"); it.remove("md5"); it.put("stagedBytes", File(root(owner), it.getString("id") + ".part").length()) } }.getOrNull() }
            .orEmpty()
        return JSONArray(values)
    }

    /**
     * Returns the last cached gallery at once while refresh may update it in the background; empty
     * lists when nothing is cached yet.
     */
    fun cloud(owner: String, album: String): JSONObject {
        if (!allowed(owner)) error("Check failed.")
        refresh(owner, album)
        return runCatching { JSONObject(File(root(owner), "gallery.json").readText()) }.getOrElse {
            JSONObject().put("folders", JSONArray()).put("videos", JSONArray())
        }
    }

    /**
     * Runs on the executor; folders are always listed, videos only for a given album, each tagged
     * with that albumId. Without a token it returns quietly; other errors go to connection.json.
     */
    private fun refreshGallery(subject: String, albumId: String) {
        try {
            if (!allowed(subject)) error("Check failed.")
            val authorization = credentials(subject) ?: return
            val drive = DriveClient(authorization)
            val folders = drive.guestbookFolders()
            val videos = JSONArray()
            if (albumId.isNotBlank()) {
                val current = drive.guestbookVideos(albumId)
                for (index in 0 until current.length()) videos.put(current.getJSONObject(index).put("albumId", albumId))
            }
            if (!allowed(subject)) error("Check failed.")
            write(File(root(subject), "gallery.json"), JSONObject().put("folders", folders).put("videos", videos).put("albumId", albumId).toString())
        } catch (error: Exception) {
            runCatching { write(File(root(subject), "connection.json"), JSONObject().put("error", error.message).toString()) }
        }
    }

    /**
     * The same album within 30 seconds is dropped; a different album, or lastRefresh reset to 0,
     * goes through. Example: refresh("a") at 10,000 and again at 25,000 is dropped, while
     * refresh("b") at 25,000 is queued.
     */
    @Synchronized
    fun refresh(owner: String, album: String = "") {
        if (!allowed(owner) || credentials(owner) == null) return
        if (album.isNotBlank()) require(Regex("[A-Za-z0-9_-]{1,160}") matches album)
        val now = SystemClock.elapsedRealtime()
        if (now - lastRefresh < 30_000 && album == lastRefreshAlbum) return
        lastRefresh = now
        lastRefreshAlbum = album
        executor.execute { refreshGallery(owner, album) }
    }

    /**
     * Silent renewal at most every 25 minutes, inside the 40-minute lifetime credentials accepts,
     * and only if a token file exists and no check is in progress. On failure the timestamp is set
     * back 24 minutes, so the next try is allowed about a minute later.
     */
    @Synchronized
    private fun refreshAuthorization(subject: String) {
        if (authorizing || !File(root(subject), "authorization.json").exists()) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastAuthorizationRefresh < 25 * 60_000L) return
        lastAuthorizationRefresh = now
        val account = PhotoRuntime.drive.currentEmail() ?: return
        authorizing = true
        Identity.getAuthorizationClient(app)
            .authorize(
                AuthorizationRequest.builder()
                    .setAccount(Account(account, "com.google"))
                    .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file"), Scope("openid"), Scope("https://www.googleapis.com/auth/userinfo.email")))
                    .build(),
            )
            .addOnSuccessListener { result ->
                authorizing = false
                // A result with a resolution needs user interaction and is ignored here; a direct
                // token goes through the same check as a new one.
                if (!result.hasResolution() && allowed(subject)) result.accessToken?.let { acceptAuthorization(subject, it) }
            }
            .addOnFailureListener {
                authorizing = false
                lastAuthorizationRefresh = now - 24 * 60_000L
            }
    }

    /**
     * Returns false before initialize instead of touching the unset lateinit. Staging records do
     * not count as pending.
     */
    fun hasPending(): Boolean {
        if (!::app.isInitialized || !PhotoRuntime.available()) return false
        val subject = PhotoRuntime.drive.currentSubject() ?: return false
        if (credentials(subject) == null) return false
        return root(subject).listFiles()
            ?.filter { it.name.matches(Regex("[a-f0-9-]{36}\\.json")) }
            ?.any { runCatching { JSONObject(it.readText()).optString("state") in listOf("waiting", "uploading", "failed") }.getOrDefault(false) }
            ?: false
    }

    /**
     * Order matters: renew the token first, then require a valid one, then yield to photo work,
     * then apply the 30-second throttle unless forced. Failed records are picked only after their
     * nextAttempt unless forced; the oldest file by modification time wins.
     */
    @Synchronized
    fun pulse(force: Boolean = false) {
        if (!::app.isInitialized || busy || !PhotoRuntime.available()) return
        val subject = PhotoRuntime.drive.currentSubject() ?: return
        if (!allowed(subject)) return
        refreshAuthorization(subject)
        val credential = credentials(subject) ?: return
        if (photosBusy()) return
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastAttempt < 30_000) return
        val next = root(subject).listFiles()
            ?.filter { it.name.matches(Regex("[a-f0-9-]{36}\\.json")) }
            ?.filter { runCatching { val item = JSONObject(it.readText()); item.optString("state") in listOf("waiting", "uploading", "failed") && (force || item.optLong("nextAttempt") <= System.currentTimeMillis()) }.getOrDefault(false) }
            ?.minByOrNull { it.lastModified() } ?: return
        // Set under the lock before queuing so a concurrent pulse cannot queue a second upload.
        busy = true
        lastAttempt = now
        executor.execute { uploadFile(next, subject, credential) }
    }

    /**
     * A PriorityPause returns the record to waiting with no penalty; other errors mark it failed
     * with a delay of 30 s times 2^attempts, exponent capped at 5 and delay at 300,000 ms.
     * Example: attempts 0 gives 30 s, 2 gives 120 s, 4 gives 480 s capped to 300 s.
     */
    private fun uploadFile(file: File, subject: String, credential: String) {
        val item = JSONObject(file.readText())
        val webm = File(file.parentFile, "${item.getString("id")}.webm")
        try {
            transfer(file, webm, item, subject, credential)
        } catch (error: Exception) {
            if (error is PriorityPause) item.put("state", "waiting").remove("error") else {
                val failures = item.optInt("attempts")
                val delay = 30_000L * (1L shl failures.coerceIn(0, 5))
                item.put("state", "failed").put("error", error.message ?: "ส่งไม่สำเร็จ").put("attempts", failures + 1).put("nextAttempt", System.currentTimeMillis() + delay.coerceAtMost(300_000))
            }
            runCatching { write(file, item.toString()) }
            // Removing the token stops further uploads until a new authorization is accepted.
            if (error is GoogleAuthorizationExpiredException) File(root(subject), "authorization.json").delete()
        } finally {
            busy = false
            // A success moves straight on to the next clip; failures wait for a later pulse.
            if (item.optString("state") == "uploaded") pulse(true)
        }
    }

    /**
     * Marks an upload interrupted for photo work, to resume later without counting as a failure.
     */
    private class PriorityPause : Exception()

    /**
     * Progress is saved after each step (folderId, the reserved driveId, uploadUrl, sentBytes), so
     * a later attempt reuses the same folder, file id and session. If Drive already has a file
     * with that id, no bytes are sent.
     */
    private fun transfer(file: File, webm: File, item: JSONObject, subject: String, credential: String) {
        if (!allowed(subject)) error("Check failed.")
        val drive = DriveClient(credential)
        item.put("state", "uploading").remove("error")
        write(file, item.toString())
        val folder = item.optString("folderId").ifBlank {
            drive.guestbookFolder(item.getString("albumId"), item.optString("title", "วิดีโออวยพร"))
        }
        item.put("folderId", folder)
        val videoId = item.optString("driveId").ifBlank { drive.generateFileId() }
        item.put("driveId", videoId)
        write(file, item.toString())
        val uploaded = drive.guestbookFile(videoId) ?: run {
            var uploadUrl = item.optString("uploadUrl")
            var offset = 0L
            var finished: JSONObject? = null
            // An earlier session may still be usable; ask it how far it got.
            if (uploadUrl.isNotBlank()) {
                val initial = drive.guestbookChunk(uploadUrl, webm.length(), 0)
                if (initial.optBoolean("complete")) {
                    finished = initial
                } else if (!initial.optBoolean("expired")) {
                    offset = initial.optLong("offset")
                } else {
                    uploadUrl = ""
                }
            }
            if (finished == null) {
                if (uploadUrl.isBlank()) {
                    uploadUrl = drive.startGuestbookUpload(videoId, item.getString("albumId"), folder, item.getString("name"), webm.length())
                    item.put("uploadUrl", uploadUrl)
                    write(file, item.toString())
                }
                // Sends at most 1 MiB per request from the current offset. Example: a
                // 2,500,000-byte clip goes as 1,048,576, 1,048,576 and 402,848 bytes.
                RandomAccessFile(webm, "r").use { stream ->
                    while (offset < webm.length()) {
                        if (!allowed(subject)) error("Check failed.")
                        if (photosBusy()) throw PriorityPause()
                        stream.seek(offset)
                        val bytes = ByteArray(min(1024L * 1024L, webm.length() - offset).toInt())
                        stream.readFully(bytes)
                        val value = drive.guestbookChunk(uploadUrl, webm.length(), offset, bytes)
                        if (value.optBoolean("complete")) {
                            finished = value
                            break
                        }
                        if (value.optBoolean("expired")) error("เซสชันส่งหมดอายุ กรุณาลองใหม่")
                        val next = value.getLong("offset")
                        // The server's offset must move forward and stay within the file,
                        // otherwise the loop could repeat or read past the end.
                        if (next <= offset || next > webm.length()) error("Check failed.")
                        offset = next
                        item.put("sentBytes", offset)
                        write(file, item.toString())
                    }
                }
            }
            finished
        } ?: drive.guestbookFile(videoId) ?: error("Drive ยังไม่ยืนยันไฟล์")
        /**
         * The upload counts only if id, size and MD5 all match the record written by commit.
         */
        val confirmed = uploaded.getString("id") == videoId &&
            uploaded.optLong("size") == item.getLong("size") &&
            uploaded.optString("md5Checksum") == item.getString("md5")
        if (!confirmed) error("Drive ยังไม่ยืนยันไฟล์ครบ")
        if (!allowed(subject)) error("Check failed.")
        item.put("state", "uploaded")
            .put("sentBytes", item.getLong("size"))
            .put("url", "https://drive.google.com/file/d/$videoId/view")
            .put("folderUrl", "https://drive.google.com/drive/folders/$folder")
            .remove("uploadUrl")
        write(file, item.toString())
        /**
         * The staged clip is deleted only after the uploaded record is written.
         */
        if (webm.exists() && !webm.delete()) error("ส่งแล้ว แต่ยังลบไฟล์พักไม่ได้")
        /**
         * Cleared so this refresh is not dropped by the 30-second throttle.
         */
        lastRefresh = 0L
        refresh(subject)
    }

    /**
     * A forced pulse ignores both the 30-second throttle and each record's nextAttempt.
     */
    fun retry(owner: String) {
        if (!allowed(owner)) error("Check failed.")
        PhotoWorkService.start(app, false)
        pulse(true)
    }

    /**
     * Only staging records can be removed; both clip files are deleted before the record, and the
     * result is whether the record was deleted.
     */
    @Synchronized
    fun removeIncomplete(owner: String, id: String): Boolean {
        if (!allowed(owner)) error("Check failed.")
        require(Regex("[a-f0-9-]{36}") matches id)
        val directory = root(owner)
        val metadata = File(directory, "$id.json")
        val item = JSONObject(metadata.readText())
        if (item.optString("state") != "staging") error("ลบได้เฉพาะคิวที่ยังรับไฟล์ไม่ครบ")
        listOf("part", "webm").forEach {
            val file = File(directory, "$id.$it")
            if (file.exists() && !file.delete()) error("Check failed.")
        }
        return metadata.delete()
    }
}
