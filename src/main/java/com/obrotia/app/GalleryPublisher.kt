package com.obrotia.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests to the gallery backend at BuildConfig.GALLERY_BASE_URL. Every request carries the app
 * session; the Google token goes along only when one is given (booth requests send none).
 */
object GalleryPublisher {
    fun request(method: String, path: String, token: String, body: JSONObject? = null): JSONObject {
        val c = URL(BuildConfig.GALLERY_BASE_URL + path).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so neither credential is carried to another host.
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.requestMethod = method
            c.setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
            val credential = AppSession.attach(c)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val ok = code in 200..299
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) {
                // A session error from the backend ends the app session; the status goes to the caller.
                AppSession.responseError(text, credential)
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw GalleryRequestException(code, message.ifBlank { "Gallery request failed (HTTP $code)" })
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
    }

    /**
     * Sends every file of the config that the gallery does not hold yet, then commits the config.
     * Without existingId a gallery is reserved first and handed to onCreated. reset marks an id that
     * was never confirmed: if the server no longer knows it, the publish session has expired.
     */
    fun publish(config: JSONObject, token: String, onCreated: (String) -> Unit = {}, reset: Boolean = false): JSONObject {
        var id = config.optString("existingId")
        if (id.isBlank()) {
            id = request("POST", "/api/galleries/reserve", token, config).getString("id")
            onCreated(id)
        }
        require(Regex("[a-f0-9]{48}").matches(id))
        val state = try {
            request("GET", "/api/galleries/$id/state", token)
        } catch (error: GalleryRequestException) {
            if (reset && error.status in listOf(404, 410)) throw GalleryRequestException(error.status, "Publish session expired")
            throw error
        }
        val present = mutableSetOf<String>()
        for (key in listOf("sourceFiles", "draftFiles")) {
            val files = state.optJSONArray(key) ?: JSONArray()
            for (index in 0 until files.length()) present += files.getString(index)
        }
        val look = config.optJSONObject("look") ?: JSONObject()
        val files = config.optJSONArray("files") ?: JSONArray()
        for (index in 0 until files.length()) {
            val file = files.getString(index)
            if (file in present) continue
            val photo = ClientPhotoProcessor.prepare(file, token, look, config.optInt("photoMaxEdge", 2000), config.optString("photoQuality"))
            request("POST", "/api/galleries/$id/files", token, photo.put("id", file))
        }
        return request("POST", "/api/galleries/$id/commit", token, JSONObject(config.toString()).put("existingId", id))
    }
}
