// Stands in for the gallery backend's account, alert, billing, membership, admin and gallery
// publishing requests (DriveSession, GalleryPublisher, PushWorker; served on
// BuildConfig.GALLERY_BASE_URL). What is sent is stored in memory for the life of the JVM and listed
// back. Entitlement stays in force: billing and membership answers never make an account paid (only
// test code calls BackendStandIn.setPaid), and an admin renewal answers 402. The storage limit is a
// setting: -Dobrotia.stubs.storageLimit=<bytes> (default 5 GiB).
package com.obrotia.stubs

import java.security.SecureRandom
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object AccountRoutes : BackendRoutes {
    private class Photo(val name: String, val bytes: Int)

    private val random = SecureRandom()
    private val storageLimit = System.getProperty("obrotia.stubs.storageLimit")?.toLongOrNull() ?: 5L * 1024 * 1024 * 1024
    /** Accounts that asked for their status, for the admin report. */
    private val known = LinkedHashSet<String>()
    private val albums = HashMap<String, Any>()
    private val qr = HashMap<String, String>()
    private val alerts = HashMap<String, MutableList<JSONObject>>()
    private val deliveries = HashMap<String, MutableSet<String>>()
    private val billing = HashMap<String, MutableList<JSONObject>>()
    private val previews = HashMap<String, JSONObject>()
    private var catalog = JSONObject().put("plans", JSONArray())
    /** Photos sent to each gallery, by gallery id and source id. */
    private val photos = HashMap<String, LinkedHashMap<String, Photo>>()
    private val revoked = HashSet<String>()

    private fun failure(code: Int, message: String, errorCode: String) =
        BackendStandIn.json(code, JSONObject().put("error", message).put("code", errorCode))

    private fun ok(body: JSONObject = JSONObject()) = BackendStandIn.json(200, body.put("ok", true))

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun url(id: String) = "https://gallery.photos.example/g/$id/"

    private fun alert(sub: String, title: String, body: String): String {
        val id = hex(8)
        alerts.getOrPut(sub) { ArrayList() } += JSONObject().put("id", id).put("title", title).put("body", body)
        return id
    }

    override fun handle(request: RecordedRequest, path: String, body: JSONObject?): MockResponse? {
        val method = request.method
        val galleryPath = Regex("/api/galleries/([a-f0-9]{48})(/files|/commit|/design|/revoke)?").matchEntire(path)
        if (galleryPath != null || (path == "/api/galleries" && method == "GET")) {
            BackendStandIn.denied(request)?.let { return it }
            return galleries(request, BackendStandIn.subjectOf(request)!!, galleryPath?.groupValues?.get(1), galleryPath?.groupValues?.get(2).orEmpty(), body)
        }
        val account = path.startsWith("/api/account/") || path.startsWith("/api/notifications") || path == "/api/billing" ||
            path == "/api/membership/catalog" || path.startsWith("/api/admin/")
        if (!account) return null
        val sub = BackendStandIn.subjectOf(request) ?: return failure(401, "Sign in again", "SESSION_REQUIRED")
        val admin = BackendStandIn.isAdmin(sub)
        return when {
            method == "GET" && path == "/api/account/status" -> {
                known += sub
                BackendStandIn.json(200, BackendStandIn.account(sub).put("sub", sub))
            }
            method == "GET" && path == "/api/account/storage" -> BackendStandIn.json(200, JSONObject()
                .put("usage", owned(sub).sumOf { id -> photos[id]?.values?.sumOf { it.bytes.toLong() } ?: 0L }).put("limit", storageLimit))
            method == "GET" && path == "/api/account/usage" -> BackendStandIn.json(200, JSONObject()
                .put("galleries", owned(sub).count { it !in revoked })
                .put("photos", owned(sub).sumOf { BackendStandIn.galleries[it]!!.sourceFiles.size })
                .put("drafts", owned(sub).sumOf { BackendStandIn.galleries[it]!!.draftFiles.size }))
            method == "POST" && path == "/api/account/albums" -> {
                body?.opt("albums")?.let { albums[sub] = it }
                ok(JSONObject().put("albums", albums[sub] ?: JSONArray()))
            }
            method == "POST" && path == "/api/account/qr" -> {
                val id = qr.getOrPut(sub) { hex(24) }
                ok(JSONObject().put("id", id).put("url", "https://gallery.photos.example/q/account/$id/"))
            }
            method == "POST" && path == "/api/notifications" -> {
                val id = alert(sub, body?.optString("title").orEmpty().ifBlank { "Obrotia" }.take(200), body?.optString("body").orEmpty().take(2000))
                ok(JSONObject().put("id", id).put("pending", alerts[sub]!!.size))
            }
            method == "POST" && path == "/api/notifications/delivery" -> {
                val ids = body?.optJSONArray("albumIds") ?: return failure(400, "albumIds expected", "BAD_REQUEST")
                val set = deliveries.getOrPut(sub) { LinkedHashSet() }
                for (index in 0 until ids.length()) set += ids.getString(index)
                ok(JSONObject().put("albumIds", JSONArray(set)))
            }
            method == "GET" && path == "/api/notifications/pending" ->
                BackendStandIn.json(200, JSONObject().put("alerts", JSONArray(alerts[sub].orEmpty())))
            method == "POST" && path == "/api/notifications/ack" -> {
                val ids = body?.optJSONArray("ids") ?: JSONArray()
                val acked = (0 until ids.length()).map { ids.getString(it) }.toSet()
                alerts[sub]?.removeAll { it.getString("id") in acked }
                ok(JSONObject().put("pending", alerts[sub]?.size ?: 0))
            }
            method == "POST" && path == "/api/billing" -> {
                // The request is recorded; no payment is taken here, so the account stays as it is.
                billing.getOrPut(sub) { ArrayList() } += body ?: JSONObject()
                val state = BackendStandIn.account(sub)
                ok(JSONObject().put("action", body?.optString("action")).put("paid", state.getBoolean("enabled"))
                    .put("enabled", state.getBoolean("enabled")).put("plan", state.getString("plan")))
            }
            path == "/api/membership/catalog" && method == "GET" -> BackendStandIn.json(200, catalog)
            path == "/api/membership/catalog" && method == "POST" -> {
                if (!admin) return failure(403, "Admins only", "ADMIN_REQUIRED")
                catalog = body ?: return failure(400, "Catalog expected", "BAD_REQUEST")
                ok(JSONObject().put("catalog", catalog))
            }
            path.startsWith("/api/admin/") && !admin -> failure(403, "Admins only", "ADMIN_REQUIRED")
            method == "GET" && path == "/api/admin/report" -> BackendStandIn.json(200, JSONObject().put("accounts",
                JSONArray(known.map { BackendStandIn.account(it).put("sub", it).put("galleries", owned(it).size) })))
            method == "POST" && path == "/api/admin/account" -> adminAccount(body ?: JSONObject())
            else -> null
        }
    }

    private fun owned(sub: String) = BackendStandIn.galleries.values.filter { it.owner == sub }.map { it.id }

    private fun adminAccount(body: JSONObject): MockResponse {
        val sub = body.optString("sub")
        if (!Regex("[A-Za-z0-9_-]{1,128}").matches(sub)) return failure(400, "Account expected", "BAD_REQUEST")
        val state = BackendStandIn.account(sub)
        return when (body.optString("action")) {
            "" -> BackendStandIn.json(200, JSONObject().put("account", state.put("sub", sub))
                .put("galleries", JSONArray(owned(sub).map { describe(BackendStandIn.galleries[it]!!) })))
            "preview" -> {
                val preview = JSONObject().put("previewId", hex(16)).put("sub", sub)
                    .put("period", body.optString("period").ifBlank { "month" }).put("account", state)
                previews[preview.getString("previewId")] = preview
                BackendStandIn.json(200, preview)
            }
            "renew" -> if (previews[body.optString("previewId")]?.optString("sub") != sub) failure(404, "Preview not found", "NOT_FOUND")
                else failure(402, "Renewal needs a payment", "PAYMENT_REQUIRED")
            else -> failure(400, "Unknown action", "BAD_REQUEST")
        }
    }

    private fun describe(gallery: BackendStandIn.Gallery) = JSONObject().put("id", gallery.id)
        .put("albumId", gallery.config.optString("albumId")).put("title", gallery.config.optString("title"))
        .put("url", url(gallery.id)).put("files", JSONArray(gallery.sourceFiles)).put("drafts", JSONArray(gallery.draftFiles))
        .put("revoked", gallery.id in revoked)

    private fun galleries(request: RecordedRequest, sub: String, id: String?, action: String, body: JSONObject?): MockResponse? {
        if (id == null) return BackendStandIn.json(200, JSONObject().put("galleries",
            JSONArray(BackendStandIn.galleries.values.filter { it.owner == sub }.map { describe(it) })))
        val gallery = BackendStandIn.galleries[id]?.takeIf { it.owner == sub } ?: return failure(404, "Gallery not found", "NOT_FOUND")
        return when {
            request.method == "DELETE" && action.isEmpty() -> {
                BackendStandIn.galleries.remove(id)
                photos.remove(id)
                ok()
            }
            request.method != "POST" -> null
            action == "/files" -> {
                val source = body?.optString("id").orEmpty()
                val image = runCatching { Base64.getDecoder().decode(body!!.getString("image")) }.getOrNull()
                if (!Regex("[-\\w]{10,200}").matches(source) || image == null || image.isEmpty()) {
                    return failure(400, "Photo expected", "BAD_REQUEST")
                }
                photos.getOrPut(id) { LinkedHashMap() }[source] = Photo(body!!.optString("name"), image.size)
                if (source !in gallery.sourceFiles && source !in gallery.draftFiles) gallery.draftFiles += source
                ok(JSONObject().put("id", source))
            }
            action == "/commit" -> {
                val config = body ?: return failure(400, "Gallery configuration expected", "BAD_REQUEST")
                val files = config.optJSONArray("files") ?: JSONArray()
                val list = (0 until files.length()).map { files.getString(it) }
                val missing = list.count { it !in gallery.sourceFiles && it !in gallery.draftFiles }
                if (missing > 0) return failure(409, "$missing photos were not sent", "FILES_MISSING")
                val design = gallery.config.opt("design")
                gallery.config = JSONObject(config.toString()).put("design", design)
                gallery.sourceFiles.clear()
                gallery.sourceFiles += list
                gallery.draftFiles.removeAll(list.toSet())
                // Accounts that asked for delivery alerts of this album hear about the update.
                if (deliveries[sub]?.contains(gallery.config.optString("albumId")) == true) {
                    alert(sub, "Gallery updated", "${gallery.config.optString("title").ifBlank { "Gallery" }}: ${list.size} photos")
                }
                BackendStandIn.json(200, JSONObject().put("id", id).put("url", url(id)).put("files", list.size))
            }
            action == "/design" -> {
                gallery.config.put("design", body ?: JSONObject())
                ok(JSONObject().put("id", id))
            }
            action == "/revoke" -> {
                revoked += id
                ok(JSONObject().put("id", id))
            }
            else -> null
        }
    }
}
