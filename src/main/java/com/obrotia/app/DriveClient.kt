package com.obrotia.app

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The token is sent unchanged as a Bearer header on every request, including the resumable upload
 * session URLs.
 */
class DriveClient(private val token: String) {
    /**
     * Builds a connection but never sends it. The caller must pair it with AppSession.untrack and
     * disconnect, usually in a finally block.
     */
    private fun connection(url: String, method: String): HttpURLConnection {
        // Only non-GET requests require an active session.
        if (method != "GET") AppSession.requireActive()
        val parsed = URL(url)
        // Upload session URLs taken from Location headers must pass this check too. A session URL
        // on any other host fails here with IllegalArgumentException.
        require(parsed.protocol == "https" && parsed.host == "www.googleapis.com")
        return (parsed.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 90_000
            // Redirect responses reach the caller unchanged. result treats them as failures, while
            // guestbookChunk reads a 308 itself.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            AppSession.track(this)
        }
    }

    private fun result(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        // errorStream can be null when the error has no body. The safe calls then leave text
        // empty, and the thrown message depends only on the code.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A 401 is raised as its own exception type before the generic branch, so callers can
        // react to an expired authorization separately.
        if (code == 401) throw GoogleAuthorizationExpiredException("สิทธิ์ Google หมดอายุ กำลังตรวจบัญชีอีกครั้ง")
        if (code !in 200..299) {
            val message = when (code) {
                403 -> "Google Drive denied access. Check the signed-in account and Drive permissions."
                401 -> "Google session expired. Connect Google Drive again."
                else -> "Google Drive request failed (HTTP $code). Please retry."
            }
            throw IllegalStateException(message)
        }
        // A 2xx with an empty body, such as a 204 from DELETE, yields an empty JSONObject instead
        // of a parse error.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun request(url: String, body: JSONObject? = null): JSONObject {
        // The method is chosen only by whether a body is given: null sends GET, and anything else
        // sends POST.
        val c = connection(url, if (body == null) "GET" else "POST")
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            return result(c)
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
    }

    fun user(): JSONObject = request("https://www.googleapis.com/oauth2/v3/userinfo")
    /**
     * If the response has no storageQuota object, an empty JSONObject is returned instead of null.
     */
    fun storageQuota(): JSONObject = request(
        "https://www.googleapis.com/drive/v3/about?fields=storageQuota(usage,limit,usageInDrive)",
    ).optJSONObject("storageQuota") ?: JSONObject()

    /**
     * On success the caller owns the returned stream. Closing it is what unregisters and
     * disconnects the connection, so an unclosed stream keeps it open.
     */
    fun openPhoto(driveId: String): InputStream {
        require(driveId.matches(Regex("[A-Za-z0-9_-]{1,200}")))
        val c = connection("https://www.googleapis.com/drive/v3/files/$driveId?alt=media", "GET")
        return try {
            val code = c.responseCode
            // result is called only to throw on a non-2xx code. On success the body is left unread
            // for the caller.
            if (code !in 200..299) result(c)
            val source = c.inputStream
            object : FilterInputStream(source) {
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        AppSession.untrack(c)
                        c.disconnect()
                    }
                }
            }
        } catch (exception: Exception) {
            AppSession.untrack(c)
            c.disconnect()
            throw exception
        }
    }

    private fun find(key: String, value: String, includeTrashed: Boolean = false): JSONObject? {
        // Both values are placed inside single quotes in the Drive query. These patterns keep
        // quotes and braces out, so the query cannot be reshaped.
        require(key.matches(Regex("[A-Za-z]+")) && value.matches(Regex("[A-Za-z0-9_-]+")))
        val active = if (includeTrashed) "" else "trashed = false and "
        val q = URLEncoder.encode(
            "${active}appProperties has { key='$key' and value='$value' }",
            "UTF-8",
        )
        val found = request("https://www.googleapis.com/drive/v3/files?q=$q&fields=files(id,name,webViewLink)&pageSize=100")
            .getJSONArray("files")
        // Only the first match is used when several files share the property, for example two
        // album folders with the same albumId.
        return if (found.length() > 0) found.getJSONObject(0) else null
    }

    fun albumFolder(albumId: String, title: String): String {
        // albumId is checked by the pattern in find, so an invalid id throws before anything is
        // created.
        find("obrotiaAlbum", albumId)?.getString("id")?.let { return it }
        // The shared root is looked up first and created only when missing. Every album folder is
        // created under it.
        val root = find("obrotiaRoot", "v1")?.getString("id") ?: request(
            "https://www.googleapis.com/drive/v3/files",
            JSONObject().put("name", "Obrotia").put("mimeType", "application/vnd.google-apps.folder")
                .put("appProperties", JSONObject().put("obrotiaRoot", "v1")),
        ).getString("id")
        return request(
            "https://www.googleapis.com/drive/v3/files",
            JSONObject().put("name", title.take(200)).put("mimeType", "application/vnd.google-apps.folder")
                .put("parents", JSONArray().put(root)).put("appProperties", JSONObject().put("obrotiaAlbum", albumId)),
        ).getString("id")
    }

    fun deleteAlbumFolder(albumId: String, knownFolderId: String = ""): Boolean {
        require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        require(knownFolderId.isBlank() || knownFolderId.matches(Regex("[-\\w]{10,200}")))
        // With a known id the lookup is skipped. Without one, a missing folder, even in the trash,
        // returns false instead of throwing.
        val folder = if (knownFolderId.isNotBlank()) JSONObject().put("id", knownFolderId)
            else find("obrotiaAlbum", albumId, includeTrashed = true) ?: return false
        // The root may itself be in the trash and still counts, because the parent check only
        // compares ids.
        val root = find("obrotiaRoot", "v1", includeTrashed = true)
            ?: throw IllegalStateException("Obrotia Drive root was not found")
        val id = folder.getString("id")
        require(id.matches(Regex("[-\\w]{10,200}")))
        // Fresh metadata is fetched so the checks below use Drive's current parents, properties,
        // owner and capabilities rather than the caller's id alone.
        val metadata = request(
            "https://www.googleapis.com/drive/v3/files/$id" +
                "?fields=id,mimeType,parents,appProperties,ownedByMe,capabilities(canDelete)",
        )
        val directParents = metadata.optJSONArray("parents") ?: JSONArray()
        val rootId = root.getString("id")
        // The folder must be a direct child of the Obrotia root. It must also carry this albumId
        // and be owned and deletable by this account. This holds even when knownFolderId skips the
        // lookup.
        val directlyInsideObrotiaRoot = (0 until directParents.length())
            .any { directParents.optString(it) == rootId }
        val isAppFolder = metadata.optString("mimeType") == "application/vnd.google-apps.folder" &&
            metadata.optJSONObject("appProperties")?.optString("obrotiaAlbum") == albumId
        val canDelete = directlyInsideObrotiaRoot && isAppFolder && metadata.optBoolean("ownedByMe") &&
            metadata.optJSONObject("capabilities")?.optBoolean("canDelete") == true
        if (!canDelete) {
            throw IllegalStateException(
                "โฟลเดอร์นี้ไม่ใช่อัลบั้มที่ Obrotia สร้างใน Drive ของบัญชีนี้",
            )
        }
        val c = connection("https://www.googleapis.com/drive/v3/files/$id", "DELETE")
        try {
            // A 404 means the folder is already gone and still counts as success. Any other
            // non-2xx code throws through result.
            if (c.responseCode != HttpURLConnection.HTTP_NOT_FOUND) result(c)
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
        return true
    }

    fun upload(file: File, name: String, localId: String, folder: String): JSONObject {
        // If a file already carries this localId, its metadata is returned without uploading
        // again.
        find("obrotiaPhoto", localId)?.let { return it }
        val metaData = JSONObject().put("name", name.take(200))
            .put("mimeType", "image/jpeg").put("parents", JSONArray().put(folder))
            .put("appProperties", JSONObject().put("obrotiaPhoto", localId))
        // This is step one of the resumable upload: POST the metadata and read the session URL
        // from the Location header.
        val location = run {
            val c = connection("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&fields=id,name,webViewLink,size", "POST")
            try {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                c.setRequestProperty("X-Upload-Content-Type", "image/jpeg")
                // The declared length must match the bytes streamed later in the PUT.
                c.setRequestProperty("X-Upload-Content-Length", file.length().toString())
                c.outputStream.use { it.write(metaData.toString().toByteArray()) }
                result(c)
                c.getHeaderField("Location") ?: throw IllegalStateException("Missing Drive upload URL")
            } finally {
                AppSession.untrack(c)
                c.disconnect()
            }
        }
        val c = connection(location, "PUT")
        try {
            c.doOutput = true
            // Fixed-length streaming sends the file without buffering it all in memory. It is
            // copied in 256 KiB blocks.
            c.setFixedLengthStreamingMode(file.length())
            c.setRequestProperty("Content-Type", "image/jpeg")
            file.inputStream().use { input -> c.outputStream.use { output -> input.copyTo(output, 256 * 1024) } }
            // The response fields come from the fields parameter in the session URL, so this
            // returns id, name, webViewLink and size.
            return result(c)
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
    }

    private fun guestbookFiles(query: String): JSONArray {
        val output = JSONArray()
        // This local page token hides the constructor's token only inside this method. connection
        // still authorizes with the property.
        var token = ""
        do {
            val page = request(
                "https://www.googleapis.com/drive/v3/files?q=${URLEncoder.encode(query, "UTF-8")}" +
                    "&fields=nextPageToken,files(id,name,size,md5Checksum,webViewLink,createdTime,appProperties)" +
                    "&pageSize=100${token.takeIf(String::isNotBlank)?.let { "&pageToken=${URLEncoder.encode(it, "UTF-8")}" } ?: ""}",
            )
            page.getJSONArray("files").let { found -> repeat(found.length()) { output.put(found.getJSONObject(it)) } }
            // optString returns an empty string when nextPageToken is absent, and that ends the
            // loop after the last page.
            token = page.optString("nextPageToken")
        } while (token.isNotBlank())
        return output
    }

    fun guestbookFolders(): JSONArray = guestbookFiles(
        "trashed=false and mimeType='application/vnd.google-apps.folder' and appProperties has { key='obrotiaGuestbook' and value='v1' }",
    )

    fun guestbookVideos(album: String): JSONArray {
        // album is placed inside quotes in the query, so it is checked against the pattern first.
        require(album.matches(Regex("[A-Za-z0-9_-]{1,160}")))
        return guestbookFiles(
            "trashed=false and mimeType='video/webm' and appProperties has { key='obrotiaGuestbookAlbum' and value='$album' }",
        )
    }

    fun guestbookFolder(album: String, title: String): String {
        require(album.matches(Regex("[A-Za-z0-9_-]{1,160}")))
        // Every guestbook folder is listed and scanned in order. The first one whose
        // obrotiaGuestbookAlbum equals album is reused.
        val folders = guestbookFolders()
        repeat(folders.length()) { index ->
            val folder = folders.getJSONObject(index)
            if (folder.optJSONObject("appProperties")?.optString("obrotiaGuestbookAlbum") == album) {
                return folder.getString("id")
            }
        }
        val root = find("obrotiaGuestbookRoot", "v1")?.getString("id") ?: request(
            "https://www.googleapis.com/drive/v3/files",
            JSONObject()
                .put("name", "Obrotia · วิดีโออวยพร")
                .put("mimeType", "application/vnd.google-apps.folder")
                .put("appProperties", JSONObject().put("obrotiaGuestbookRoot", "v1")),
        ).getString("id")
        // The new folder carries both keys. obrotiaGuestbook makes guestbookFolders list it, and
        // the album key lets the scan above find it next time.
        return request(
            "https://www.googleapis.com/drive/v3/files",
            JSONObject()
                .put("name", title.take(200))
                .put("mimeType", "application/vnd.google-apps.folder")
                .put("parents", JSONArray().put(root))
                .put(
                    "appProperties",
                    JSONObject()
                        .put("obrotiaGuestbook", "v1")
                        .put("obrotiaGuestbookAlbum", album),
                ),
        ).getString("id")
    }

    fun guestbookFile(id: String): JSONObject? {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,200}")))
        val c = connection(
            "https://www.googleapis.com/drive/v3/files/$id?fields=id,size,md5Checksum,webViewLink",
            "GET",
        )
        return try {
            // A missing file returns null instead of throwing. Any other error status still throws
            // through result.
            if (c.responseCode == HttpURLConnection.HTTP_NOT_FOUND) null else result(c)
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
    }

    /** Reserves one Drive file id for a later upload. */
    fun generateFileId(): String = request(
        "https://www.googleapis.com/drive/v3/files/generateIds?count=1&space=drive&type=files",
    ).getJSONArray("ids").getString(0)

    /**
     * The id comes from generateFileId. Storing it as obrotiaGuestbookClip tags the clip with
     * its own id.
     */
    fun startGuestbookUpload(id: String, album: String, folder: String, name: String, size: Long): String {
        // Sending the reserved id here makes Drive create the file under that id, so the caller
        // knows it before the upload finishes.
        val metadata = JSONObject()
            .put("id", id)
            .put("name", name.take(200))
            .put("mimeType", "video/webm")
            .put("parents", JSONArray().put(folder))
            .put(
                "appProperties",
                JSONObject()
                    .put("obrotiaGuestbookAlbum", album)
                    .put("obrotiaGuestbookClip", id),
            )
        val c = connection(
            "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&fields=id,size,md5Checksum,webViewLink",
            "POST",
        )
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Upload-Content-Type", "video/webm")
            c.setRequestProperty("X-Upload-Content-Length", size.toString())
            c.outputStream.use { it.write(metadata.toString().toByteArray()) }
            result(c)
            // The session URL is returned to the caller, who passes it to guestbookChunk with
            // total equal to size.
            return c.getHeaderField("Location")
                ?: throw IllegalStateException("Drive did not return an upload session")
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
    }

    /**
     * An empty bytes array turns the call into a status query. It sends no data and asks Drive how
     * much it has received.
     */
    fun guestbookChunk(location: String, total: Long, offset: Long, bytes: ByteArray = ByteArray(0)): JSONObject {
        val c = connection(location, "PUT")
        try {
            c.doOutput = true
            c.setFixedLengthStreamingMode(bytes.size)
            c.setRequestProperty("Content-Type", "video/webm")
            val range = if (bytes.isEmpty()) "bytes */$total"
            else "bytes $offset-${offset + bytes.size - 1}/$total"
            c.setRequestProperty("Content-Range", range)
            c.outputStream.use { it.write(bytes) }
            return when (c.responseCode) {
                // 308 means the upload is not finished yet. The offset is computed from the Range
                // header by GuestbookUploadProtocol.
                308 -> JSONObject().put("offset", GuestbookUploadProtocol.offset(c.getHeaderField("Range"), total))
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_GONE,
                -> JSONObject().put("expired", true)
                else -> result(c).put("complete", true)
            }
        } finally {
            AppSession.untrack(c)
            c.disconnect()
        }
    }
}
