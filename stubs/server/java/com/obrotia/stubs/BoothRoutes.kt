// Stands in for the gallery backend's photo booth requests (BoothCloudQueue, served on
// BuildConfig.GALLERY_BASE_URL): booth sessions are stored per admin and album in a booth gallery,
// and the galleries are listed back with their public link https://www.obrotia.com/photobooth/<48 hex>/.
// Only the live app session is needed (no Google token), and only admins are served. Kept in
// memory for the life of the JVM.
package com.obrotia.stubs

import java.security.SecureRandom
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object BoothRoutes : BackendRoutes {
    class BoothGallery(val id: String, val owner: String, val albumId: String, var title: String) {
        val settings = JSONObject()
        /** Session id -> its decoded photos (and GIF). */
        val sessions = LinkedHashMap<String, List<ByteArray>>()
        var updatedAt = 0L
        val url get() = "https://www.obrotia.com/photobooth/$id/"
    }

    private val random = SecureRandom()
    private val galleries = LinkedHashMap<String, BoothGallery>()
    private var outages = 0

    /** ONLY test code calls this: the next [count] booth requests answer 503. */
    fun failNext(count: Int) = synchronized(StandIns) { outages = count }

    private fun failure(code: Int, message: String, errorCode: String) =
        BackendStandIn.json(code, JSONObject().put("error", message).put("code", errorCode))

    override fun handle(request: RecordedRequest, path: String, body: JSONObject?): MockResponse? {
        if (!path.startsWith("/api/booth/")) return null
        val sub = BackendStandIn.subjectOf(request) ?: return failure(401, "Sign in again", "SESSION_REQUIRED")
        if (!BackendStandIn.isAdmin(sub)) return failure(403, "Photo booth is for admins only", "ADMIN_REQUIRED")
        if (outages > 0) {
            outages--
            return failure(503, "Booth storage is unavailable", "UNAVAILABLE")
        }
        val settings = Regex("/api/booth/galleries/([a-f0-9]{48})").matchEntire(path)?.groupValues?.get(1)
        return when {
            request.method == "POST" && path == "/api/booth/sessions" -> session(sub, body)
            request.method == "GET" && path == "/api/booth/galleries" -> BackendStandIn.json(200, JSONObject().put(
                "galleries", JSONArray(galleries.values.filter { it.owner == sub }.map { describe(it) })))
            request.method == "POST" && settings != null -> {
                val gallery = galleries[settings]?.takeIf { it.owner == sub } ?: return failure(404, "Gallery not found", "NOT_FOUND")
                if (body == null) return failure(400, "Settings expected", "BAD_REQUEST")
                body.keys().forEach { key -> if (key == "id") Unit else if (key == "title") gallery.title = body.getString(key).take(200) else gallery.settings.put(key, body.get(key)) }
                gallery.updatedAt = System.currentTimeMillis()
                BackendStandIn.json(200, JSONObject().put("ok", true).put("galleryId", gallery.id).put("url", gallery.url))
            }
            else -> null
        }
    }

    private fun session(sub: String, body: JSONObject?): MockResponse {
        val id = body?.optString("id").orEmpty()
        val albumId = body?.optString("albumId").orEmpty()
        if (!Regex("[a-f0-9-]{36}").matches(id) || !Regex("[A-Za-z0-9_-]{1,160}").matches(albumId)) {
            return failure(400, "Invalid booth session", "BAD_REQUEST")
        }
        // A session sent again (its answer was lost) is confirmed without being stored twice.
        galleries.values.firstOrNull { it.owner == sub && id in it.sessions }?.let { return confirmed(id, it) }
        val photos = body!!.optJSONArray("photos") ?: JSONArray()
        val files = runCatching {
            (0 until photos.length()).map { Base64.getDecoder().decode(photos.getString(it)) } +
                listOfNotNull(body.optString("gif").ifBlank { null }?.let { Base64.getDecoder().decode(it) })
        }.getOrNull()
        if (files.isNullOrEmpty() || files.any { it.isEmpty() }) return failure(400, "Photos or GIF expected", "BAD_REQUEST")
        val gallery = galleries.values.firstOrNull { it.owner == sub && it.albumId == albumId } ?: run {
            val galleryId = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            BoothGallery(galleryId, sub, albumId, body.optString("title").ifBlank { albumId }.take(200)).also { galleries[galleryId] = it }
        }
        gallery.sessions[id] = files
        gallery.updatedAt = System.currentTimeMillis()
        return confirmed(id, gallery)
    }

    private fun confirmed(id: String, gallery: BoothGallery) = BackendStandIn.json(200,
        JSONObject().put("id", id).put("galleryId", gallery.id).put("url", gallery.url))

    private fun describe(gallery: BoothGallery) = JSONObject().put("id", gallery.id).put("albumId", gallery.albumId)
        .put("title", gallery.title).put("url", gallery.url).put("sessions", gallery.sessions.size)
        .put("photos", gallery.sessions.values.sumOf { it.size }).put("updatedAt", gallery.updatedAt)
        .put("settings", JSONObject(gallery.settings.toString()))
}
