// Stands in for the app's own backend (a small working replacement), served for the hosts
// gallery.studio.example (AppSession), gallery.photostudio.example (BuildConfig.GALLERY_BASE_URL),
// gallery.photo-app.example (AppUpdates) and www.photo-app.example. Sessions, galleries and
// account state are kept in memory for the life of the JVM.
//
// Entitlement stays in force: every account is unpaid (enabled=false, plan "none", no lease) and
// nothing a request sends makes it paid; only test code calls setPaid. Which accounts are admins is
// a setting: -Dobrotia.stubs.admins=<email or sub>,… (and setAdmin for tests).
//
// Requests served ("session" = live X-Obrotia-Session credential; "google" = Authorization: Bearer
// <token of the same account at GoogleApiStandIn>; error bodies are {"error": message, "code": CODE}):
//   POST /api/session/login     google, {"sessionToken": <64 hex>} -> {"ok", "sub"}; older sessions of the
//                               account are revoked (code SESSION_REPLACED; their sockets get
//                               {"type":"sessionRevoked"} and close 4001)
//   GET  /api/session/status    session -> {"ok", "sub"}; 401 SESSION_REPLACED / SESSION_REQUIRED
//   GET  /api/session/socket    WebSocket, session (handshake 401 unknown, 409 replaced): "ping" -> "pong";
//                               {"type":"presence","state":…}; {"type":"watchPresence","enabled":b} (admins get
//                               {"type":"adminPresence","sub","state"} for every session's presence change)
//   GET  /api/app/release       -> the release set by setRelease, 404 while none
//   POST /api/galleries/reserve session+google, configuration JSON -> {"id": <48 hex>}
//   GET  /api/galleries/{id}/state  session+google, owner only -> {"id", "sourceFiles": [...], "draftFiles": [...]}
//   POST /api/booth/sessions    session, admins (BoothRoutes) {id, albumId, title, photos: [base64], gif?: base64}
//                               -> {id, galleryId, url}; one booth gallery per admin and album, a repeated id is confirmed again
//   GET  /api/booth/galleries   session, admins -> {"galleries": [{id, albumId, title, url, sessions, photos, updatedAt, settings}]}
//   POST /api/booth/galleries/{id}  session, admins, owner only, settings JSON (title renames) -> {ok, galleryId, url}
//   AccountRoutes (session; gallery lines also google, owner only):
//   GET  /api/account/status    -> {sub, enabled, plan, remainingMs?, isAdmin}
//   GET  /api/account/storage   -> {usage, limit} bytes;  GET /api/account/usage -> {galleries, photos, drafts}
//   POST /api/account/albums    {albums} -> {ok, albums};  POST /api/account/qr -> {ok, id, url}
//   POST /api/notifications     {title?, body?} -> {ok, id, pending} (one pending alert)
//   POST /api/notifications/delivery {albumIds} -> {ok, albumIds} (commits of those albums add an alert)
//   GET  /api/notifications/pending -> {alerts: [{id, title, body}]};  POST /api/notifications/ack {ids} -> {ok, pending}
//   POST /api/billing           {action, request} -> {ok, action, paid, enabled, plan} (never makes an account paid)
//   GET  /api/membership/catalog -> catalog;  POST (admins) replaces it -> {ok, catalog}
//   GET  /api/admin/report      admins -> {accounts: [{sub, enabled, plan, remainingMs?, isAdmin, galleries}]}
//   POST /api/admin/account     admins {sub, action?: preview|renew, previewId?, period?} -> detail / preview; renew 402
//   POST /api/galleries/{id}/files  {id, name, image: base64, preview, qualityScore} -> {ok, id} (a draft file)
//   POST /api/galleries/{id}/commit configuration with files -> {id, url, files} (409 if a file was never sent)
//   POST /api/galleries/{id}/design | /revoke -> {ok, id};  DELETE /api/galleries/{id} -> {ok}
//   GET  /api/galleries         -> {galleries: [{id, albumId, title, url, files, drafts, revoked}]}
//   (other helpers add their lines here, next to the route object they register in `routes`)
package com.obrotia.stubs

import java.security.SecureRandom
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** A group of backend requests; answers null for a request that is not its own. */
fun interface BackendRoutes {
    fun handle(request: RecordedRequest, path: String, body: JSONObject?): MockResponse?
}

object BackendStandIn {
    class Session(val credential: String, val sub: String) {
        /** Null while live; SESSION_REPLACED once a newer login of the account took over. */
        var revoked: String? = null
        var state = "offline"
        var watching = false
        val sockets = ArrayList<WebSocket>()
    }

    class Gallery(val id: String, val owner: String, var config: JSONObject) {
        val sourceFiles = ArrayList<String>()
        val draftFiles = ArrayList<String>()
    }

    private val random = SecureRandom()
    private val sessions = HashMap<String, Session>()
    private val paidUntil = HashMap<String, Long>()
    private var release: String? = null

    /** Subjects of admin accounts: the setting -Dobrotia.stubs.admins (emails or subs) plus setAdmin. */
    val admins: MutableSet<String> = System.getProperty("obrotia.stubs.admins").orEmpty().split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }
        .map { if ('@' in it) GoogleApiStandIn.subjectFor(it) else it }.toMutableSet()

    /** Galleries by id. Route objects run under the stand-ins' lock, so they may use it directly. */
    val galleries = LinkedHashMap<String, Gallery>()

    val routes: MutableList<BackendRoutes> = mutableListOf(
        BackendRoutes { request, path, body -> core(request, path, body) },
        BoothRoutes,
        AccountRoutes,
    )

    fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun failure(code: Int, message: String, errorCode: String) =
        json(code, JSONObject().put("error", message).put("code", errorCode))

    /** The account of the live app session the request carries; null if none or revoked. */
    fun subjectOf(request: RecordedRequest): String? = synchronized(StandIns) {
        request.getHeader("X-Obrotia-Session")?.let { sessions[it] }?.takeIf { it.revoked == null }?.sub
    }

    /** Null when the request carries a live session and a Google token of the same account; else the refusal. */
    fun denied(request: RecordedRequest): MockResponse? = synchronized(StandIns) {
        val session = request.getHeader("X-Obrotia-Session")?.let { sessions[it] }
            ?: return failure(401, "Sign in again", "SESSION_REQUIRED")
        session.revoked?.let { return failure(401, "This account signed in on another device", it) }
        val google = GoogleApiStandIn.subjectOfToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
        if (google != session.sub) return failure(401, "Google authorization expired", "GOOGLE_AUTH_REQUIRED")
        null
    }

    fun isAdmin(sub: String): Boolean = synchronized(StandIns) { sub in admins }

    /** {enabled, plan, remainingMs?, isAdmin}: unpaid unless a test called setPaid. */
    fun account(sub: String): JSONObject = synchronized(StandIns) {
        val result = JSONObject().put("isAdmin", isAdmin(sub))
        val until = paidUntil[sub]
        val remaining = until?.let { if (it == Long.MAX_VALUE) it else it - System.currentTimeMillis() } ?: 0L
        if (remaining <= 0) return result.put("enabled", false).put("plan", "none")
        result.put("enabled", true).put("plan", "paid")
        if (until != Long.MAX_VALUE) result.put("remainingMs", remaining)
        result
    }

    /** ONLY test code calls this: the account is paid for leaseMs from now (Long.MAX_VALUE: no end). */
    fun setPaid(sub: String, leaseMs: Long) = synchronized(StandIns) {
        paidUntil[sub] = if (leaseMs == Long.MAX_VALUE) leaseMs else System.currentTimeMillis() + leaseMs
    }

    fun setAdmin(sub: String, admin: Boolean) = synchronized(StandIns) {
        if (admin) admins += sub else admins -= sub
    }

    /** The JSON /api/app/release answers; null answers 404. */
    fun setRelease(json: String?) = synchronized(StandIns) {
        release = json?.let { JSONObject(it).toString() }
    }

    internal fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val body = runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrNull()
        for (route in routes) route.handle(request, path, body)?.let { return it }
        return failure(404, "Not found", "NOT_FOUND")
    }

    private fun core(request: RecordedRequest, path: String, body: JSONObject?): MockResponse? = when {
        request.method == "POST" && path == "/api/session/login" -> login(request, body)
        request.method == "GET" && path == "/api/session/status" -> {
            val session = request.getHeader("X-Obrotia-Session")?.let { sessions[it] }
            when {
                session == null -> failure(401, "Sign in again", "SESSION_REQUIRED")
                session.revoked != null -> failure(401, "This account signed in on another device", session.revoked!!)
                else -> json(200, JSONObject().put("ok", true).put("sub", session.sub))
            }
        }
        request.method == "GET" && path == "/api/session/socket" -> socket(request)
        request.method == "GET" && path == "/api/app/release" ->
            release?.let { json(200, it) } ?: failure(404, "No release published", "NOT_FOUND")
        request.method == "POST" && path == "/api/galleries/reserve" -> denied(request) ?: run {
            val id = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            galleries[id] = Gallery(id, subjectOf(request)!!, body ?: JSONObject())
            json(200, JSONObject().put("id", id))
        }
        request.method == "GET" && Regex("/api/galleries/[a-f0-9]{48}/state").matches(path) -> denied(request) ?: run {
            val gallery = galleries[path.split('/')[3]]?.takeIf { it.owner == subjectOf(request) }
                ?: return failure(404, "Gallery not found", "NOT_FOUND")
            json(200, JSONObject().put("id", gallery.id).put("sourceFiles", JSONArray(gallery.sourceFiles))
                .put("draftFiles", JSONArray(gallery.draftFiles)))
        }
        else -> null
    }

    private fun login(request: RecordedRequest, body: JSONObject?): MockResponse {
        val sub = GoogleApiStandIn.subjectOfToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return failure(401, "Google sign-in is not valid", "GOOGLE_AUTH_REQUIRED")
        val credential = body?.optString("sessionToken").orEmpty()
        if (!Regex("[a-f0-9]{64}").matches(credential)) return failure(400, "Invalid session token", "BAD_REQUEST")
        for (older in sessions.values.filter { it.sub == sub && it.revoked == null && it.credential != credential }) {
            older.revoked = "SESSION_REPLACED"
            for (ws in older.sockets.toList()) {
                ws.send(JSONObject().put("type", "sessionRevoked").toString())
                ws.close(4001, "SESSION_REPLACED")
            }
            older.sockets.clear()
            presence(older, "offline")
        }
        sessions[credential] = sessions[credential]?.takeIf { it.sub == sub && it.revoked == null } ?: Session(credential, sub)
        return json(200, JSONObject().put("ok", true).put("sub", sub))
    }

    private fun socket(request: RecordedRequest): MockResponse {
        val session = request.getHeader("X-Obrotia-Session")?.let { sessions[it] }
            ?: return failure(401, "Sign in again", "SESSION_REQUIRED")
        session.revoked?.let { return failure(409, "This account signed in on another device", it) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(StandIns) {
                if (session.revoked != null) webSocket.close(4001, session.revoked) else session.sockets += webSocket
                Unit
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(StandIns) {
                if (session.revoked != null) {
                    webSocket.close(4001, session.revoked)
                    return@synchronized
                }
                if (text == "ping") {
                    webSocket.send("pong")
                    return@synchronized
                }
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
                when (message.optString("type")) {
                    "presence" -> message.optString("state").takeIf { it in listOf("foreground", "background", "offline") }
                        ?.let { presence(session, it) }
                    "watchPresence" -> {
                        session.watching = message.optBoolean("enabled") && isAdmin(session.sub)
                        // A new watcher first gets the state of every other live session.
                        if (session.watching) sessions.values.filter { it !== session && it.revoked == null && it.sockets.isNotEmpty() }
                            .forEach { webSocket.send(presenceMessage(it)) }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                closed(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)

            private fun closed(webSocket: WebSocket) = synchronized(StandIns) {
                if (session.sockets.remove(webSocket) && session.sockets.isEmpty()) presence(session, "offline")
            }
        })
    }

    private fun presenceMessage(session: Session) = JSONObject().put("type", "adminPresence")
        .put("sub", session.sub).put("state", session.state).toString()

    private fun presence(session: Session, state: String) {
        if (session.state == state) return
        session.state = state
        for (watcher in sessions.values.filter { it.watching && it.revoked == null && it !== session }) {
            watcher.sockets.forEach { it.send(presenceMessage(session)) }
        }
    }
}
