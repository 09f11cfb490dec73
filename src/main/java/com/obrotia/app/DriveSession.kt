/*
 * Keeps the signed-in Google account with its backend-granted entitlement, stages and sends the
 * page's photos, and reports every outcome through emit. authorized verifies a token, logs into
 * AppSession and calls connect. connect stores the account and its status together under the
 * object lock, and AppSession state changes reconnect or sign out. The page stages a photo with
 * begin and then in-order append chunks. upload then hands the batch to the sender thread, which
 * moves each photo's record from staging through uploading to uploaded or failed. Ids starting
 * with ftp_ are read and marked through FtpInbox instead of the staged files.
 */
package com.obrotia.app

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The signed-in Google account with its app session, the photos the page sends, and the account's
 * calls to the gallery backend. Sign-in and account calls run on one worker thread, sends and
 * publishes on another; outcomes reach the page only as cloud events.
 */
class DriveSession(context: Context, private val emit: (JSONObject) -> Unit) {
    /**
     * Accounts are compared by identity (!==) elsewhere, so signing in again as the same subject
     * still counts as a new account, and older work for the previous object stops.
     */
    private class Account(val token: String, val subject: String, val email: String, val name: String)

    /**
     * Only the application context is kept, so the session does not hold on to an Activity.
     */
    private val app = context.applicationContext
    /**
     * One scheduled thread runs sign-in, status refreshes, lease timers and, by default, account
     * calls, so none of these overlap.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Uploads and publishes run on this separate thread, so a long send does not hold up account
     * calls.
     */
    private val sender = Executors.newSingleThreadExecutor()
    @Volatile private var account: Account? = null
    /**
     * The backend's /api/account/status answer and when it came. Entitlement and the admin role are
     * read from it only; nothing local grants them.
     */
    @Volatile private var entitlement = JSONObject()
    /**
     * When the current entitlement arrived, by elapsedRealtime; remaining() subtracts the time
     * since then from remainingMs.
     */
    @Volatile private var entitledAt = 0L
    /**
     * The last storage and usage answers. The refresh calls fill them, status() includes them when
     * set, and signOut clears them.
     */
    @Volatile private var storage: JSONObject? = null
    @Volatile private var usage: JSONObject? = null
    /**
     * Set in upload under the lock and cleared in send's finally block. While it is true, begin
     * returns "" and upload returns false.
     */
    @Volatile private var uploading = false
    @Volatile private var publishing = false
    /**
     * Set on "offline", so an "online" report reconnects only after a real loss.
     */
    @Volatile private var offline = false
    /**
     * Timer for the end of the lease. Each refresh replaces it and signOut cancels it.
     */
    private var expiry: ScheduledFuture<*>? = null
    /** Photos begun by the page, by batch id: the subject and album they belong to. */
    private val open = Collections.synchronizedMap(HashMap<String, Pair<String, String>>())
    /** Request ids of sends already started; a repeated id starts nothing new. */
    private val requests = Collections.synchronizedSet(HashSet<String>())

    init {
        // An admin's session watches who is online; each adminPresence message is a cloud event.
        AppSession.onPresence = { emit(it) }
        AppSession.initialize(app) { state ->
            when (state) {
                "offline" -> {
                    offline = true
                    emit(JSONObject().put("type", "sessionOffline"))
                }
                // Back online after a loss: the status is fetched again and the page told.
                "online" -> if (offline) {
                    offline = false
                    // Reconnects with signIn false, so the answer is dropped if the account
                    // changed during the fetch.
                    account?.let { current -> worker.execute { connect(current, false, null, null) } }
                }
                "revoked" -> {
                    // Local account state is cleared before the page is told the session was
                    // revoked.
                    signOut()
                    emit(JSONObject().put("type", "sessionRevoked"))
                }
            }
        }
    }

    fun currentSubject(): String? = account?.subject

    fun currentEmail(): String? = account?.email

    private fun remaining(): Long {
        val granted = entitlement
        // A status without remainingMs means the package does not end.
        if (!granted.has("remainingMs")) return Long.MAX_VALUE
        // For example, remainingMs 60000 with 15000 ms elapsed gives 45000; after 70000 ms it
        // gives 0, not a negative value.
        return (granted.optLong("remainingMs") - (SystemClock.elapsedRealtime() - entitledAt)).coerceAtLeast(0)
    }

    private fun enabled() = account != null && entitlement.optBoolean("enabled") && remaining() > 0

    /** 0 without an active package, Long.MAX_VALUE for one that does not end. */
    fun remainingLeaseMs(): Long = if (enabled()) remaining() else 0L

    fun status(): JSONObject {
        val current = account
        // A signed-out status never shows the admin flag or plan of a stale entitlement.
        val granted = if (current == null) JSONObject() else entitlement
        val result = JSONObject().put("connected", current != null).put("email", current?.email)
            .put("enabled", enabled()).put("isAdmin", granted.optBoolean("isAdmin"))
            .put("uploading", uploading).put("publishing", publishing).put("plan", granted.optString("plan"))
        if (granted.has("remainingMs")) result.put("remainingMs", remaining())
        storage?.let { result.put("storage", it) }
        usage?.let { result.put("usage", it) }
        return result
    }

    fun authorized(token: String, albumId: String?, title: String?, replace: Boolean) {
        worker.execute {
            try {
                // The token is checked by fetching its user. The subject must pass the pattern
                // before it is used in hashes and saved authorizations.
                val user = DriveClient(token).user()
                val subject = user.getString("sub")
                require(subject.matches(Regex("[A-Za-z0-9_-]{1,128}")))
                AppSession.login(token, subject, replace)
                AppSession.connect()
                val email = user.optString("email")
                val current = Account(token, subject, email, user.optString("name").ifBlank { email })
                // The token is saved only after the AppSession login and connect calls return
                // without throwing.
                SavedGoogleAuthorization.save(app, subject, token)
                connect(current, true, albumId, title)
            } catch (error: Exception) {
                // recover drops the token only when the failure is an authorization rejection; any
                // failure is still reported as an error event.
                recover(token, error)
                emit(JSONObject().put("type", "error").put("message", error.message ?: "เชื่อมบัญชีไม่สำเร็จ"))
            }
        }
    }

    /** Fetches the account's status, hands the account to the upload managers and tells the page. */
    private fun connect(current: Account, signIn: Boolean, albumId: String?, title: String?) {
        try {
            // False means the account changed during the fetch; nothing is handed on or emitted.
            if (!refreshAccount(current, signIn)) return
            AutoUploadManager.authorize(app, current.token, current.subject)
            AutoGalleryManager.authorize(app, current.token, current.subject)
            val event = JSONObject().put("type", "connected").put("email", current.email).put("sub", current.subject)
                .put("name", current.name).put("enabled", enabled()).put("isAdmin", entitlement.optBoolean("isAdmin"))
                .put("plan", entitlement.optString("plan")).put("albumId", albumId).put("title", title)
            if (entitlement.has("remainingMs")) event.put("remainingMs", remaining())
            emit(event)
        } catch (error: Exception) {
            recover(current.token, error)
            emit(JSONObject().put("type", "error").put("message", error.message ?: "ตรวจสิทธิ์บัญชีไม่สำเร็จ"))
        }
    }

    /**
     * The account and its status change together, so one account never shows another's
     * entitlement. Apart from a sign-in, the answer counts only while the account is still signed in.
     */
    private fun refreshAccount(current: Account, signIn: Boolean): Boolean {
        // The network request runs outside the lock, so the lock is not held during I/O.
        val status = GalleryPublisher.request("GET", "/api/account/status", current.token)
        synchronized(this) {
            // For a refresh, as opposed to a sign-in, a different current account (including none)
            // discards this answer.
            if (!signIn && account !== current) return false
            account = current
            entitlement = status
            entitledAt = SystemClock.elapsedRealtime()
            AppSession.watchPresence(status.optBoolean("isAdmin"))
            // cancel(false) does not interrupt an expire that is already running.
            expiry?.cancel(false)
            // A package with a lease is checked again when the lease runs out.
            expiry = if (status.optBoolean("enabled") && status.has("remainingMs")) {
                // The timer fires expire on the worker thread after remainingMs has passed.
                worker.schedule({ expire(current) }, status.optLong("remainingMs"), TimeUnit.MILLISECONDS)
            } else null
        }
        return true
    }

    private fun expire(current: Account) {
        // A timer left over from an earlier account stops here.
        if (account !== current) return
        // A renewal made meanwhile shows up in the fresh status; without one the lease has ended.
        runCatching { refreshAccount(current, false) }
        if (account === current && !enabled()) emit(JSONObject().put("type", "accessExpired"))
    }

    /** A Google token the server refused is dropped, and the page is asked to authorize again. */
    private fun recover(token: String, error: Exception) {
        // Only an expired-authorization error, or a 401 while the app session is active, leads to
        // recovery; other failures keep the token.
        if (error is GoogleAuthorizationExpiredException ||
            (error is GalleryRequestException && error.status == 401 && AppSession.isActive())
        ) GoogleAuthorizationRecovery.rejected(app, token) { requestAuthorizationRefresh() }
    }

    internal fun requestAuthorizationRefresh() = emit(JSONObject().put("type", "authorizationRefresh"))

    private fun signOut() {
        // The fields are cleared under the same lock refreshAccount uses, so a refresh cannot run
        // between these assignments.
        val current = synchronized(this) {
            expiry?.cancel(false)
            expiry = null
            entitlement = JSONObject()
            storage = null
            usage = null
            // also hands back the previous account and then sets the field to null.
            account.also { account = null }
        }
        AppSession.watchPresence(false)
        AutoUploadManager.disconnect()
        AutoGalleryManager.disconnect()
        PhotoRuntime.clearConnected()
        current?.let { SavedGoogleAuthorization.clearRejected(app, it.token) }
    }

    fun disconnect() {
        // Failures in signOut are swallowed, so AppSession.clear always runs.
        runCatching { signOut() }
        AppSession.clear()
    }

    /**
     * Runs one account call off the calling thread and emits its outcome as a cloud event named
     * after the call: {type, ok: true, result} or {type, ok: false, message}.
     */
    private fun call(type: String, executor: ExecutorService = worker, work: (Account) -> Any?) {
        // Without an account, the failure event is emitted at once on the calling thread and no
        // work is queued.
        val current = account ?: return emit(JSONObject().put("type", type).put("ok", false).put("message", "กรุณาเข้าสู่ระบบ"))
        executor.execute {
            // work receives the account captured before queuing, so a later sign-in does not
            // redirect a call that is already waiting.
            emit(try {
                JSONObject().put("type", type).put("ok", true).put("result", work(current))
            } catch (error: Exception) {
                recover(current.token, error)
                JSONObject().put("type", type).put("ok", false).put("message", error.message ?: "ทำรายการไม่สำเร็จ")
            })
        }
    }

    private fun backend(current: Account, method: String, path: String, body: JSONObject? = null) =
        GalleryPublisher.request(method, path, current.token, body)

    /**
     * Returns the id unchanged when it is 48 lowercase hex characters. Anything else throws, and
     * call reports that as ok false.
     */
    private fun gallery(id: String) = id.also { require(Regex("[a-f0-9]{48}").matches(it)) }

    fun notifications(payload: String) = call("notifications") { backend(it, "POST", "/api/notifications", JSONObject(payload)) }

    fun deliveryAlerts(albumIds: String) = call("deliveryAlerts") {
        backend(it, "POST", "/api/notifications/delivery", JSONObject().put("albumIds", JSONArray(albumIds)))
    }

    fun billingRequest(action: String, config: String) = call("billingRequest") {
        backend(it, "POST", "/api/billing", JSONObject().put("action", action).put("request", JSONObject(config)))
    }

    fun membershipCatalog(config: String? = null) = call("membershipCatalog") {
        // Without a config the catalog is only fetched; with one, the config is posted to it.
        if (config == null) backend(it, "GET", "/api/membership/catalog")
        else backend(it, "POST", "/api/membership/catalog", JSONObject(config))
    }

    fun adminReport() = call("adminReport") { backend(it, "GET", "/api/admin/report") }

    fun adminAccount(sub: String, action: String? = null, previewId: String? = null, period: String? = null) = call("adminAccount") {
        backend(it, "POST", "/api/admin/account",
            JSONObject().put("sub", sub).put("action", action).put("previewId", previewId).put("period", period))
    }

    /**
     * The storage answer is cached only when the request succeeds.
     */
    fun refreshStorageQuota() = call("refreshStorageQuota") { current ->
        backend(current, "GET", "/api/account/storage").also { storage = it }
    }

    fun refreshAccountUsage() = call("refreshAccountUsage") { current ->
        backend(current, "GET", "/api/account/usage").also { usage = it }
    }

    /**
     * Runs on the sender thread, so a publish waits behind any running upload.
     */
    fun publish(config: String) = call("publish", sender) {
        publishing = true
        try {
            // driveWriteLock is shared with photo sends, inbox confirmation and album deletion, so
            // their writes never run at the same time.
            synchronized(AutoUploadManager.driveWriteLock) { GalleryPublisher.publish(JSONObject(config), it.token) }
        } finally {
            publishing = false
        }
    }

    fun reserveGallery(config: String) = call("reserveGallery") { backend(it, "POST", "/api/galleries/reserve", JSONObject(config)) }

    fun updateDesign(config: String) = call("updateDesign") {
        val design = JSONObject(config)
        // The design id is checked before it is put into the request path.
        backend(it, "POST", "/api/galleries/${gallery(design.getString("id"))}/design", design)
    }

    fun revoke(id: String, albumId: String) = call("revoke") {
        backend(it, "POST", "/api/galleries/${gallery(id)}/revoke", JSONObject().put("albumId", albumId))
    }

    fun requestAccountQr() = call("requestAccountQr") { backend(it, "POST", "/api/account/qr") }

    fun syncAccountAlbums(payload: String) = call("syncAccountAlbums") {
        // The payload may parse as any JSON value, for example an array or an object.
        backend(it, "POST", "/api/account/albums", JSONObject().put("albums", JSONTokener(payload).nextValue()))
    }

    /**
     * SHA-256 as lowercase hex, giving fixed-length names whatever the subject, album or photo id.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /** Photos the page sends are staged under filesDir, so DirectCloudUpload may read them. */
    private fun staged(subject: String, album: String, photo: String) =
        File(File(app.filesDir, "drive-uploads/" + hash(subject)).apply { mkdirs() }, hash("$album:$photo"))

    /**
     * Returns null when the record is missing or cannot be parsed.
     */
    private fun read(base: File): JSONObject? =
        runCatching { JSONObject(String(AtomicFile(File("$base.json")).readFully(), Charsets.UTF_8)) }.getOrNull()

    /**
     * Through AtomicFile, readers see either the old record or the new one; failWrite throws away
     * a partial write.
     */
    private fun write(base: File, record: JSONObject) {
        val file = AtomicFile(File("$base.json"))
        val stream = file.startWrite()
        try {
            stream.write(record.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    /** The record and local file of a photo: the inbox receipt for "ftp_" ids, else the staged photo. */
    private fun photo(subject: String, album: String, photo: String): Pair<JSONObject?, File> {
        if (photo.startsWith("ftp_")) {
            val inbox = FtpInbox(app)
            val receipt = photo.removePrefix("ftp_")
            return inbox.record(receipt, subject, album) to inbox.file(receipt)
        }
        // The staged photo has two files: base.json holds its record and base.jpg its bytes.
        val base = staged(subject, album, photo)
        return read(base) to File("$base.jpg")
    }

    private fun mark(subject: String, album: String, photo: String, state: String, driveId: String? = null, failure: String? = null) {
        // Inbox receipts keep their state in FtpInbox instead of a staged record.
        if (photo.startsWith("ftp_")) return FtpInbox(app).markDriveState(photo.removePrefix("ftp_"), state, driveId, failure)
        // Holding the lock keeps this read-modify-write from interleaving with begin, append or
        // another mark.
        synchronized(this) {
            val base = staged(subject, album, photo)
            val record = read(base) ?: error("ไม่พบภาพในบัญชีนี้")
            record.put("driveState", state)
            if (driveId != null) record.put("driveId", driveId)
            // An error is cut to 200 characters; a mark without one removes any earlier error.
            if (failure != null) record.put("driveError", failure.take(200)) else record.remove("driveError")
            write(base, record)
        }
    }

    /** Returns the batch id for append and upload, or "" while a send is running. */
    @Synchronized
    fun begin(photoId: String, albumId: String, name: String, size: Long): String {
        val subject = currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
        // Returns "" instead of throwing, so the page can try again later.
        if (uploading) return ""
        require(albumId.matches(Regex("[A-Za-z0-9_-]{1,160}")) && photoId.matches(Regex("[A-Za-z0-9_-]{1,200}")))
        if (photoId.startsWith("ftp_")) {
            // A received photo is already on disk; its inbox record is the batch.
            checkNotNull(photo(subject, albumId, photoId).first) { "ไม่พบภาพในบัญชีนี้" }
            return photoId
        }
        // Sizes from 1 byte up to 31,457,280 bytes (30 × 1024 × 1024) are accepted.
        require(size in 1..31_457_280L)
        val base = staged(subject, albumId, photoId)
        // A photo already sent keeps its record; anything else starts staging from the first byte.
        if (read(base)?.optString("driveId").isNullOrBlank()) {
            write(base, JSONObject().put("photoId", photoId).put("albumId", albumId).put("name", name.take(200))
                .put("size", size).put("driveState", "staging"))
            File("$base.jpg").writeBytes(ByteArray(0))
        }
        // Links the id to its subject and album for append. The key is the photo id alone, so
        // beginning the same id again replaces the entry.
        open[photoId] = subject to albumId
        return photoId
    }

    /** Chunks must arrive in order: the offset must equal the bytes already staged. */
    @Synchronized
    fun append(id: String, offset: Long, base64: String): Boolean = runCatching {
        val (subject, album) = open[id] ?: error("begin first")
        // A chunk that arrives after an account switch is rejected.
        check(subject == currentSubject())
        val base = staged(subject, album, id)
        val record = read(base) ?: error("begin first")
        // A photo that was already sent accepts further chunks without writing them.
        if (record.optString("driveId").isNotBlank()) return@runCatching true
        // At most 400,000 base64 characters, which is about 300,000 decoded bytes.
        require(base64.length <= 400_000)
        val chunk = Base64.decode(base64, Base64.NO_WRAP)
        val file = File("$base.jpg")
        // Example: for size 1000 with 600 bytes staged, offset must be 600 and the chunk at most
        // 400 bytes; a repeated or skipped chunk fails.
        require(chunk.isNotEmpty() && file.length() == offset && offset + chunk.size <= record.getLong("size"))
        file.appendBytes(chunk)
        // Any failure, including a missing begin, comes back as false rather than an exception.
        true
    }.getOrDefault(false)

    /** Starts sending the selected batches; false when signed out, offline or a send is running. */
    fun upload(albumId: String, title: String, selection: String, requestId: String? = null): Boolean = runCatching {
        val current = account ?: return false
        if (!AppSession.isActive()) return false
        val list = JSONArray(selection)
        val ids = (0 until list.length()).map { list.getString(it) }
        synchronized(this) {
            // A repeated requestId returns true without starting anything. This class never
            // removes ids from the set.
            if (requestId != null && requestId in requests) return true
            if (uploading) return false
            // The flag is claimed under the lock, so two uploads cannot both pass the check.
            uploading = true
            requestId?.let { requests += it }
        }
        sender.execute { send(current, albumId, title, ids, requestId) }
        true
    }.getOrDefault(false)

    private fun send(current: Account, album: String, title: String, ids: List<String>, requestId: String?) {
        var uploaded = 0
        var message: String? = null
        try {
            for (photo in ids) {
                // After an account switch the loop stops, and the photos it did not reach count as
                // failed in the event.
                if (account !== current) break
                PhotoUploadStatus.begin(current.subject, album, photo)
                try {
                    sendPhoto(current, album, title, photo)
                    uploaded++
                } catch (error: Exception) {
                    message = error.message ?: "ส่งภาพไม่สำเร็จ"
                    recover(current.token, error)
                } finally {
                    PhotoUploadStatus.end(current.subject, album, photo)
                }
            }
        } finally {
            // Cleared before the event is emitted, so the page can start a new upload as soon as
            // it hears the result.
            uploading = false
        }
        // Example: five ids with three sent gives uploaded 3 and failed 2.
        emit(JSONObject().put("type", "upload").put("albumId", album).put("requestId", requestId)
            .put("uploaded", uploaded).put("failed", ids.size - uploaded).put("message", message))
    }

    private fun sendPhoto(current: Account, album: String, title: String, photo: String) {
        val (record, file) = photo(current.subject, album, photo)
        checkNotNull(record) { "ไม่พบภาพในบัญชีนี้" }
        // A photo that already has a driveId is skipped, and the caller still counts it as
        // uploaded.
        if (record.optString("driveId").isNotBlank()) return
        val receipt = photo.removePrefix("ftp_").takeIf { photo.startsWith("ftp_") }
        // A staged photo must hold all of its declared bytes; inbox receipts skip this check.
        require(receipt != null || file.length() == record.getLong("size")) { "ภาพยังส่งมาไม่ครบ" }
        mark(current.subject, album, photo, "uploading")
        try {
            // Inbox receipts use the key AutoUploadManager uses, so both paths give one gallery source id.
            val key = receipt?.let { AutoUploadManager.localUploadKey(current.subject, album, it) } ?: photo
            val result = synchronized(AutoUploadManager.driveWriteLock) {
                DirectCloudUpload.upload(app, current.token, current.subject, album, title, file, record.optString("name"), key)
            }
            // The id from the upload result becomes the record's driveId.
            mark(current.subject, album, photo, "uploaded", result.getString("id"))
        } catch (error: Exception) {
            // runCatching keeps a failure to mark the record from hiding the upload's own error.
            runCatching { mark(current.subject, album, photo, "failed", failure = error.message ?: "Upload failed") }
            throw error
        }
    }

    fun photoStatus(photoId: String, albumId: String): JSONObject {
        val subject = currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
        val (record, file) = photo(subject, albumId, photoId)
        // Inbox photos count as complete; a staged photo must also have every byte of its declared
        // size.
        val ready = record != null && file.exists() && !record.optBoolean("localReleased") &&
            (photoId.startsWith("ftp_") || file.length() == record.optLong("size"))
        return JSONObject().put("driveId", record?.optString("driveId").orEmpty())
            .put("driveState", record?.optString("driveState").orEmpty()).put("ready", ready)
    }

    fun releaseUploadedPhoto(photoId: String, albumId: String): Any {
        val subject = currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
        val bytes = if (photoId.startsWith("ftp_")) {
            FtpInbox(app).releaseUploadedCopy(photoId.removePrefix("ftp_"), subject, albumId)
        } else synchronized(this) {
            val (record, file) = photo(subject, albumId, photoId)
            checkNotNull(record) { "ไม่พบภาพในบัญชีนี้" }
            // After a release, the staged record is marked localReleased with the time, so
            // photoStatus stops reporting the photo as ready.
            UploadedPhotoCleanup.release(
                file,
                UploadedPhotoCleanup.Receipt(subject, record.optString("albumId"), record.optString("driveId"), record.optString("driveState") == "uploaded"),
                subject,
                albumId,
            ).also { write(staged(subject, albumId, photoId), record.put("localReleased", true).put("localReleasedAt", System.currentTimeMillis())) }
        }
        return JSONObject().put("ok", true).put("bytes", bytes)
    }

    /** The local copy while it is kept, else the Drive file for a Drive id; closed on an account switch. */
    fun openUploadedPhoto(photoId: String, albumId: String, subject: String): InputStream {
        // The caller's subject must match the account signed in now.
        val current = account?.takeIf { it.subject == subject } ?: error("บัญชีเปลี่ยนระหว่างอ่านภาพ")
        val (record, file) = photo(subject, albumId, photoId)
        checkNotNull(record) { "ไม่พบภาพในบัญชีนี้" }
        val driveId = record.optString("driveId")
        val input = when {
            // The local copy wins while it exists. Drive ids starting with local_ are never
            // fetched from Drive.
            file.exists() -> file.inputStream()
            driveId.isNotBlank() && !driveId.startsWith("local_") -> DriveClient(current.token).openPhoto(driveId)
            else -> error("ภาพนี้ไม่มีในมือถือแล้ว")
        }
        // The stream is wrapped together with this session and the subject it was opened for.
        return OwnedInputStream(input, this, subject)
    }

    /**
     * Runs on the worker thread through call. Both streams are closed by use, even when the copy
     * fails.
     */
    fun saveUploadedPhoto(photoId: String, albumId: String, owner: String, uri: Uri) = call("saveUploadedPhoto") {
        openUploadedPhoto(photoId, albumId, owner).use { input ->
            (app.contentResolver.openOutputStream(uri) ?: error("เปิดไฟล์ไม่ได้")).use { input.copyTo(it) }
        }
        JSONObject().put("photoId", photoId)
    }

    /** Marks the album's received photos that its gallery already holds as uploaded. */
    fun prepareInboxAlbum(albumId: String): Any {
        val current = account ?: error("กรุณาเข้าสู่ระบบ")
        val galleryId = AutoGalleryManager.configuration(app, albumId, current.subject)?.optString("existingId").orEmpty()
        var confirmed = 0
        // Nothing is confirmed when the album has no gallery configured.
        if (galleryId.isNotBlank()) synchronized(AutoUploadManager.driveWriteLock) {
            val inbox = FtpInbox(app)
            val remote = GalleryPublisher.request("GET", "/api/galleries/${gallery(galleryId)}/state", current.token)
                .optJSONArray("sourceFiles") ?: JSONArray()
            val list = inbox.list(false, current.subject)
            val waiting = (0 until list.length()).map { list.getJSONObject(it) }
                .filter { it.optString("albumId") == albumId && !it.has("driveId") }.map { it.getString("id") }
            for (receipt in CloudReceiptIdentity.confirmedReceipts(current.subject, albumId, waiting, (0 until remote.length()).map { remote.getString(it) }.toSet())) {
                val key = AutoUploadManager.localUploadKey(current.subject, albumId, receipt)
                // The stored driveId is the gallery source id made from the same key an automatic
                // upload would use.
                inbox.markDriveState(receipt, "uploaded", CloudReceiptIdentity.sourceId(current.subject, albumId, key))
                confirmed++
            }
        }
        return JSONObject().put("ok", true).put("albumId", albumId).put("confirmed", confirmed)
    }

    fun pendingAlbumDeletions(): Any = currentSubject()?.let { AlbumDeletionJournal(app).pending(it) } ?: JSONArray()

    /**
     * The journal entry is written first, so a deletion cut short stays listed as pending. A
     * gallery the server no longer knows counts as deleted.
     */
    fun deleteAlbum(albumId: String, folderId: String, galleryId: String): Any {
        val current = account ?: error("กรุณาเข้าสู่ระบบ")
        require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        if (galleryId.isNotBlank()) gallery(galleryId)
        val journal = AlbumDeletionJournal(app)
        // If the journal entry cannot be written, check throws and nothing is deleted.
        check(journal.put(current.subject, albumId, folderId, galleryId))
        if (!AutoGalleryManager.pauseForDeletion(app, albumId, current.subject)) {
            // This early return leaves the journal entry in place, so the album stays listed as
            // pending.
            return JSONObject().put("ok", false).put("message", "แกลเลอรี่ของอัลบั้มนี้กำลังเผยแพร่ กรุณาลองอีกครั้ง")
        }
        synchronized(AutoUploadManager.driveWriteLock) {
            if (folderId.isNotBlank()) DriveClient(current.token).deleteAlbumFolder(albumId, folderId)
            if (galleryId.isNotBlank()) {
                try {
                    GalleryPublisher.request("DELETE", "/api/galleries/$galleryId", current.token)
                } catch (error: GalleryRequestException) {
                    // Any status other than 404 stops the deletion, and the journal entry is kept.
                    if (error.status != 404) throw error
                }
            }
            FtpInbox(app).deleteAlbum(albumId, current.subject)
            // The parent of staged(subject, albumId, "") is the subject's staging folder. Records
            // there whose albumId matches are deleted along with their .jpg files.
            staged(current.subject, albumId, "").parentFile?.listFiles { file -> file.extension == "json" }
                ?.filter { runCatching { JSONObject(String(AtomicFile(it).readFully(), Charsets.UTF_8)).optString("albumId") }.getOrNull() == albumId }
                ?.forEach { File(it.path.removeSuffix(".json") + ".jpg").delete(); AtomicFile(it).delete() }
            AutoUploadManager.removeAlbum(app, albumId, current.subject)
            AutoGalleryManager.remove(app, albumId)
        }
        // The entry is removed only when every step above has finished without throwing.
        journal.remove(current.subject, albumId)
        return JSONObject().put("ok", true)
    }
}
