/*
 * Holds one device session for the signed-in account. login confirms or registers a 64-character
 * hex credential with the server, then stores it with the subject in an AtomicFile. While a
 * credential is held, a WebSocket stays open and its callbacks are re-posted to the main-looper
 * handler; pings and pongs refresh checkedAt, which isActive trusts for 40 seconds. HTTP
 * connections stamped by attach are tracked, so a socket failure, revocation or clear disconnects
 * them together. The epoch counter, plus identity checks on the socket, turn callbacks from a
 * superseded socket into no-ops.
 */
package com.obrotia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit


import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONException
import org.json.JSONObject

object AppSession {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of zero disables OkHttp's idle limit on the socket, so liveness is judged
     * only by the 10-second ping cycle and the 40-second isActive window.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Connections carrying the credential, kept until untrack or cancelConnections; the
     * synchronized wrapper lets add and remove come from any thread.
     */
    private val connections = Collections.synchronizedSet(LinkedHashSet<HttpURLConnection>())

    private var app: Context? = null
    @Volatile private var subject: String? = null
    /**
     * elapsedRealtime of the last server confirmation; zero means unconfirmed, which isActive
     * reports as inactive.
     */
    @Volatile private var checkedAt = 0L
    // Bumped whenever the session changes; callbacks of sockets from an older epoch are ignored.
    @Volatile private var epoch = 0L
    @Volatile private var credential: String? = null
    @Volatile private var socket: WebSocket? = null
    /**
     * Receives "online", "offline" or "revoked".
     */
    private var listener: ((String) -> Unit)? = null
    /**
     * Records whether "online" was already reported, so confirmed notifies only on the
     * offline-to-online transition.
     */
    private var online = false
    private var foreground = false
    private var watchingPresence = false
    var onPresence: ((JSONObject) -> Unit)? = null

    /**
     * A new AtomicFile is built on every access, and app!! throws if initialize has not run yet.
     */
    private val file: AtomicFile
        get() = AtomicFile(File(app!!.noBackupFilesDir, scopedDataName("app-session.json")))

    fun initialize(context: Context, onState: (String) -> Unit) {
        app = context.applicationContext
        listener = onState
    }

    fun setForeground(value: Boolean) {
        handler.post {
            foreground = value
            sendPresence()
            if (value) {
                // Coming to the foreground opens a socket if there is none; otherwise it pings so
                // the pong refreshes checkedAt.
                if (socket == null) openSocket() else socket?.send("ping")
            }
        }
    }

    fun watchPresence(value: Boolean) {
        handler.post {
            watchingPresence = value
            socket?.send(JSONObject().put("type", "watchPresence").put("enabled", value).toString())
        }
    }

    private fun sendPresence() {
        val state =
            if (foreground) "foreground"
            else if (PhotoRuntime.hasReceiverWork() || PhotoRuntime.hasUploadWork()) "background" else "offline"
        socket?.send(JSONObject().put("type", "presence").put("state", state).toString())
    }

    /**
     * False for a missing or unparsable file, a blank sub, or a credential that is not exactly 64
     * lowercase hex characters.
     */
    fun hasSavedSession(): Boolean = runCatching {
        val json = JSONObject(file.readFully().toString(Charsets.UTF_8))
        !json.optString("sub").isNullOrBlank() &&
            Regex("[a-f0-9]{64}").matches(json.optString("credential"))
    }.getOrDefault(false)

    fun savedSubject(): String? = runCatching {
        JSONObject(file.readFully().toString(Charsets.UTF_8)).optString("sub").ifBlank { null }
    }.getOrNull()

    fun isActive(): Boolean =
        credential != null && checkedAt > 0 && SystemClock.elapsedRealtime() - checkedAt < 40_000

    fun requireActive() = check(isActive()) { "ขาดการยืนยันสิทธิ์เครือข่าย · เชื่อมอินเทอร์เน็ตและเปิดแอปอีกครั้ง" }

    fun attach(c: HttpURLConnection): String {
        // Throws IllegalStateException before touching the connection when the session is not
        // active.
        requireActive()
        val value = credential!!
        c.setRequestProperty("X-Obrotia-Session", value)
        track(c)
        return value
    }

    fun track(c: HttpURLConnection) {
        connections.add(c)
    }

    fun untrack(c: HttpURLConnection) {
        connections.remove(c)
    }

    fun responseError(body: String, expected: String) {
        val code = runCatching { JSONObject(body).optString("code") }.getOrNull()
        // Revokes only if the request used the current credential, so a late error from an older
        // credential cannot clear a newer session.
        if (expected == credential && code in listOf("SESSION_REPLACED", "SESSION_REQUIRED")) revoked()
    }

    @Throws(IOException::class, JSONException::class)
    fun login(googleToken: String, sub: String, replace: Boolean) {
        val saved = runCatching { JSONObject(file.readFully().toString(Charsets.UTF_8)) }.getOrNull()
        // Stays empty when there is no saved file or the subject differs, so the format check
        // below fails and a replace login is required.
        var value = if (saved?.optString("sub") == sub) saved.optString("credential") else ""
        if (replace) {
            val buffer = ByteArray(32)
            SecureRandom().nextBytes(buffer)
            // Formatter treats a Byte as unsigned for %x, so a byte of -1 becomes "ff"; the 32
            // bytes yield exactly 64 lowercase hex characters.
            value = buffer.joinToString("") { "%02x".format(it) }
        }
        check(Regex("[a-f0-9]{64}").matches(value)) { "กรุณาเลือกบัญชี Google เพื่อเข้าสู่ระบบใหม่" }
        val url = "https://gallery.studio.example" + if (replace) "/api/session/login" else "/api/session/status"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx reply falls outside 200..299 and is treated as a failure.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            if (!replace) {
                connection.setRequestProperty("X-Obrotia-Session", value)
            } else {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $googleToken")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use {
                    it.write(JSONObject().put("sessionToken", value).toString().toByteArray(Charsets.UTF_8))
                }
            }
            val ok = connection.responseCode in 200..299
            // errorStream can be null, and then the body is empty.
            val body = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) {
                val code = runCatching { JSONObject(body).optString("code") }.getOrNull()
                if (code in listOf("SESSION_REPLACED", "SESSION_REQUIRED")) revoked()
                // optString returns an empty string when "error" is absent, so the fallback
                // message is used only when the body is not valid JSON.
                error(runCatching { JSONObject(body).optString("error") }.getOrDefault("ยืนยันเครื่องไม่สำเร็จ"))
            }
            // The socket is torn down only when the credential or subject actually changes, so
            // re-confirming the same session keeps the open socket.
            if (credential != value || subject != sub) synchronized(this) {
                clearSocket()
                credential = value
                subject = sub
            }
            checkedAt = SystemClock.elapsedRealtime()
            val output = file.startWrite()
            // If writing fails, failWrite keeps the previous file contents and the error is
            // rethrown.
            try {
                output.write(JSONObject().put("sub", sub).put("credential", value).toString().toByteArray(Charsets.UTF_8))
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } finally {
            connection.disconnect()
        }
    }

    fun connect() {
        handler.post { openSocket() }
    }

    @Synchronized private fun openSocket() {
        // Does nothing without a credential or with a socket already open. The epoch and
        // credential are captured so callbacks can tell whether they still belong to the live
        // session.
        val value = credential ?: return
        if (socket != null) return
        val owner = epoch
        val request = Request.Builder()
            .url("wss://gallery.studio.example/api/session/socket")
            .header("X-Obrotia-Session", value)
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            // Any clearSocket, credential change or replacement socket makes this false, and every
            // callback then does nothing.
            private fun current(ws: WebSocket) = epoch == owner && credential == value && socket === ws
            override fun onOpen(ws: WebSocket, response: Response) {
                handler.post {
                    if (current(ws)) {
                        confirmed()
                        sendPresence()
                        // Re-sends the watch request on each newly opened socket, so a watch
                        // enabled earlier survives reconnects.
                        if (watchingPresence) watchPresence(true)
                        schedulePing(ws, owner)
                    }
                }
            }
            override fun onMessage(ws: WebSocket, text: String) {
                handler.post {
                    if (current(ws)) {
                        if (text == "pong") { confirmed(); return@post }
                        val message = runCatching { JSONObject(text) }.getOrNull()
                        when (message?.optString("type")) {
                            "sessionRevoked" -> revoked()
                            "adminPresence" -> message?.let { onPresence?.invoke(it) }
                        }
                    }
                }
            }
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                handler.post {
                    if (current(ws)) {
                        // Close code 4001 means revocation. Any other code completes the close
                        // handshake and schedules a reconnect.
                        if (code == 4001) revoked() else {
                            ws.close(code, reason)
                            failed(ws, owner)
                        }
                    }
                }
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                handler.post {
                    if (current(ws)) failed(ws, owner)
                }
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    if (current(ws)) {
                        // HTTP 401 or 409 during the handshake revokes the session; any other
                        // failure retries.
                        if (response?.code in listOf(401, 409)) revoked() else failed(ws, owner)
                    }
                }
            }
        })
    }

    private fun confirmed() {
        checkedAt = SystemClock.elapsedRealtime()
        if (!online) {
            online = true
            listener?.invoke("online")
        }
    }

    private fun schedulePing(ws: WebSocket, owner: Long) {
        // The chain reschedules only while ws is still current. Once 40 seconds pass without
        // confirmation, the socket is cancelled and treated as failed instead of pinged.
        handler.postDelayed({
            if (socket === ws && epoch == owner) {
                if (!isActive()) {
                    ws.cancel()
                    failed(ws, owner)
                } else {
                    ws.send("ping")
                    sendPresence()
                    schedulePing(ws, owner)
                }
            }
        }, 10_000)
    }

    private fun failed(ws: WebSocket, owner: Long) {
        // Whichever of onClosing, onClosed or onFailure arrives first clears socket, so later
        // calls for the same ws fail this guard. The reconnect after 5 seconds is dropped if the
        // epoch changed or the credential was cleared.
        if (socket === ws && epoch == owner) {
            socket = null
            checkedAt = 0
            online = false
            cancelConnections()
            listener?.invoke("offline")
            handler.postDelayed({ if (epoch == owner && credential != null) openSocket() }, 5_000)
        }
    }

    private fun cancelConnections() {
        // Iterating a synchronizedSet needs the caller to hold its lock.
        synchronized(connections) {
            connections.forEach { runCatching { it.disconnect() } }
            connections.clear()
        }
    }

    private fun clearSocket() {
        // Incrementing the epoch invalidates pending callbacks, ping ticks and reconnect timers of
        // the old socket.
        epoch += 1
        socket?.cancel()
        socket = null
        online = false
        checkedAt = 0
        cancelConnections()
    }

    private fun revoked() {
        // Clearing also deletes the saved file, so hasSavedSession returns false afterward.
        clear()
        listener?.invoke("revoked")
    }

    @Synchronized fun clear() {
        clearSocket()
        watchingPresence = false
        credential = null
        subject = null
        // Skipped before initialize, because the file getter would throw.
        if (app != null) file.delete()
    }
}
