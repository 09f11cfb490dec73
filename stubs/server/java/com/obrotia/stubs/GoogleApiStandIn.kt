// Stands in for Google's APIs (a small working replacement): the OAuth token endpoint that the
// Google Play services stand-in (stubs/gms) asks for tokens, token revocation, oauth2/v3/userinfo
// and the Drive v3 subset that DriveClient, GuestbookDrive and ClientPhotoProcessor use. Accounts
// are known by email; files are really stored (in memory, per account) and listed back.
//
// Requests served (host oauth2.googleapis.com):
//   POST /token            form account=<email>&scope=<space-separated scopes> -> {access_token, expires_in, scope, token_type}
//   POST /revoke           form or query token=<token> -> 200 {}; the token answers 401 from then on
// Requests served (host www.googleapis.com; Authorization: Bearer <token>, 401 for an unknown or revoked token):
//   GET    /oauth2/v3/userinfo                         -> sub (+ email, email_verified with userinfo.email; name with userinfo.profile)
//   GET    /drive/v3/files?q=&fields=&pageSize=&pageToken=   q terms joined by "and": trashed = true|false,
//            mimeType = '…', appProperties has { key='…' and value='…' }, '…' in parents
//   POST   /drive/v3/files                             JSON metadata {id?, name, mimeType, parents, appProperties}
//   GET    /drive/v3/files/{id}?fields=                 metadata; ?alt=media gives the content
//   DELETE /drive/v3/files/{id}                         204 (a folder takes its descendants along)
//   GET    /drive/v3/files/generateIds?count=&space=&type=
//   GET    /drive/v3/about?fields=storageQuota(…)
//   POST   /upload/drive/v3/files?uploadType=resumable  JSON metadata, X-Upload-Content-Length -> 200, Location: session URI
//   PUT    <session URI>                               whole body, or chunks with Content-Range "bytes a-b/total" -> 308 with
//            Range "bytes=0-n" until the last, which answers the file's metadata (size, md5Checksum …); "bytes */total" asks
// Drive calls need the drive.file (or drive) scope, as Google's do (403 insufficientPermissions otherwise).
package com.obrotia.stubs

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object GoogleApiStandIn {
    private const val FOLDER = "application/vnd.google-apps.folder"
    private val DRIVE_SCOPES = setOf("https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive")

    private class Grant(val email: String, val scopes: Set<String>)
    private class DriveFile(
        val id: String, val owner: String, val name: String, val mimeType: String,
        val parents: List<String>, val appProperties: Map<String, String>, val createdTime: String, val content: ByteArray?,
    )
    private class Upload(val owner: String, val metadata: JSONObject, val total: Long?) {
        val data = ByteArrayOutputStream()
        var fileId: String? = null
    }

    private val random = SecureRandom()
    private val tokens = HashMap<String, Grant>()
    private val files = LinkedHashMap<String, DriveFile>()
    private val generated = HashMap<String, String>()
    private val uploads = HashMap<String, Upload>()

    /** Google-like numeric subject: the same for an email in every run. */
    fun subjectFor(email: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(email.lowercase(Locale.ROOT).toByteArray())
        return "1" + digest.take(10).joinToString("") { "%02d".format((it.toInt() and 0xff) % 100) }
    }

    /** Display name made from the email's local part: "ada.lovelace@…" is "Ada Lovelace". */
    fun nameFor(email: String): String = email.substringBefore('@').split('.', '_', '-')
        .filter { it.isNotBlank() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }.ifBlank { email }

    /** Issues a token for the account directly, as the token endpoint does. */
    fun tokenFor(email: String, vararg scopes: String): String = synchronized(StandIns) {
        val token = "ya29.standin-" + id(32)
        tokens[token] = Grant(email.lowercase(Locale.ROOT), scopes.toSet())
        token
    }

    /** The subject of the account a live token belongs to; null for an unknown or revoked token. */
    fun subjectOfToken(token: String?): String? = synchronized(StandIns) { token?.let { tokens[it] }?.let { subjectFor(it.email) } }

    internal fun handle(request: RecordedRequest, host: String): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val query = parameters(request.path.orEmpty().substringAfter('?', ""))
        if (host == "oauth2.googleapis.com") return oauth(request, path, query)
        if (request.method == "PUT" && path == "/upload/drive/v3/files") return uploadChunk(request, query)
        val grant = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
                .setHeader("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"")
        if (path == "/oauth2/v3/userinfo" && request.method == "GET") return userinfo(grant)
        if (!path.startsWith("/drive/v3/") && !path.startsWith("/upload/drive/v3/")) return error(404, "Not Found", "NOT_FOUND")
        if (grant.scopes.none { it in DRIVE_SCOPES }) {
            return error(403, "Request had insufficient authentication scopes.", "PERMISSION_DENIED", "insufficientPermissions")
        }
        val owner = subjectFor(grant.email)
        val fileId = Regex("/drive/v3/files/([^/]+)").matchEntire(path)?.groupValues?.get(1)
        return when {
            path == "/drive/v3/files/generateIds" && request.method == "GET" -> generateIds(owner, query)
            path == "/drive/v3/files" && request.method == "GET" -> list(owner, query)
            path == "/drive/v3/files" && request.method == "POST" -> create(owner, body(request), query, null)
            path == "/drive/v3/about" && request.method == "GET" -> about(owner, query)
            path == "/upload/drive/v3/files" && request.method == "POST" -> startUpload(request, owner, query)
            fileId != null && request.method == "GET" -> get(owner, fileId, query)
            fileId != null && request.method == "DELETE" -> delete(owner, fileId)
            else -> error(404, "Not Found", "NOT_FOUND")
        }
    }

    private fun oauth(request: RecordedRequest, path: String, query: Map<String, String>): MockResponse {
        val form = query + parameters(request.body.clone().readUtf8())
        return when {
            // Any well-formed email in the "account" field gets a token for whatever scopes are
            // listed, with no client credentials, grant type, code or consent step. Google's token
            // endpoint requires a grant_type with a matching code or refresh token.
            request.method == "POST" && path == "/token" -> {
                val email = form["account"].orEmpty()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+"))) {
                    return json(400, JSONObject().put("error", "invalid_request").put("error_description", "account required"))
                }
                val scope = form["scope"].orEmpty().split(' ').filter { it.isNotBlank() }
                // The token claims to expire in 3599 seconds, but it stays valid here until it is
                // revoked or the JVM ends. Google's access tokens stop working once they expire.
                json(200, JSONObject().put("access_token", tokenFor(email, *scope.toTypedArray())).put("expires_in", 3599)
                    .put("scope", scope.joinToString(" ")).put("token_type", "Bearer"))
            }
            request.method == "POST" && path == "/revoke" ->
                if (form["token"]?.let { tokens.remove(it) } != null) json(200, JSONObject())
                else json(400, JSONObject().put("error", "invalid_token").put("error_description", "Token expired or revoked"))
            else -> json(404, JSONObject().put("error", "not_found"))
        }
    }

    private fun userinfo(grant: Grant): MockResponse {
        val result = JSONObject().put("sub", subjectFor(grant.email))
        if (grant.scopes.any { it == "email" || it.endsWith("/userinfo.email") }) result.put("email", grant.email).put("email_verified", true)
        if (grant.scopes.any { it == "profile" || it.endsWith("/userinfo.profile") }) result.put("name", nameFor(grant.email))
        return json(200, result)
    }

    private fun list(owner: String, query: Map<String, String>): MockResponse {
        val terms = parseQuery(query["q"].orEmpty()) ?: return error(400, "Invalid Value", "INVALID_ARGUMENT", "invalid")
        val found = files.values.filter { it.owner == owner && terms.all { term -> term(it) } }
        val size = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
        val start = query["pageToken"]?.let { Regex("page-([0-9]+)").matchEntire(it)?.groupValues?.get(1)?.toInt() }
            ?: if (query["pageToken"] != null) return error(400, "Invalid Value", "INVALID_ARGUMENT", "invalid") else 0
        val page = found.drop(start).take(size)
        val result = JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false)
            .put("files", JSONArray(page.map { resource(it) }))
        if (start + size < found.size) result.put("nextPageToken", "page-${start + size}")
        return json(200, project(result, query["fields"] ?: "kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)"))
    }

    /** Parses the q forms the app sends; null for anything else, as Drive answers "Invalid Value". */
    private fun parseQuery(q: String): List<(DriveFile) -> Boolean>? {
        // Only four term forms joined by "and" are understood. "or", "not", "contains", name terms
        // and other fields answer 400 here, although Drive accepts them.
        val term = Regex(
            """\s*(?:trashed\s*=\s*(true|false)|mimeType\s*=\s*'([^']*)'|appProperties\s+has\s+\{\s*key\s*=\s*'([^']*)'\s+and\s+value\s*=\s*'([^']*)'\s*\}|'([^']*)'\s+in\s+parents)\s*""",
        )
        val terms = ArrayList<(DriveFile) -> Boolean>()
        var at = 0
        while (q.isNotBlank() && at < q.length) {
            val match = term.matchAt(q, at) ?: return null
            val (trashed, mime, key, value, parent) = match.destructured
            terms.add(when {
                // No file here is ever trashed, because DELETE removes files outright. So "trashed
                // = true" matches nothing and "trashed = false" matches everything. Drive checks
                // each file's own trashed state.
                trashed.isNotEmpty() -> { _: DriveFile -> trashed == "false" }
                mime.isNotEmpty() -> { file: DriveFile -> file.mimeType == mime }
                key.isNotEmpty() -> { file: DriveFile -> file.appProperties[key] == value }
                else -> { file: DriveFile -> parent in file.parents }
            })
            at = match.range.last + 1
            if (at < q.length) at = Regex("""and\s+""").matchAt(q, at)?.let { it.range.last + 1 } ?: return null
        }
        return terms
    }

    private fun create(owner: String, metadata: JSONObject?, query: Map<String, String>, content: ByteArray?): MockResponse {
        val problem = checkMetadata(owner, metadata)
        if (problem != null) return problem
        val file = store(owner, metadata!!, content)
        return json(200, project(resource(file), query["fields"] ?: "kind,id,name,mimeType"))
    }

    private fun checkMetadata(owner: String, metadata: JSONObject?): MockResponse? {
        if (metadata == null) return error(400, "Invalid metadata", "INVALID_ARGUMENT", "invalid")
        val id = metadata.optString("id")
        if (id.isNotEmpty() && (generated[id] != owner || files.containsKey(id))) {
            return error(400, "The provided file ID is not usable.", "INVALID_ARGUMENT", "fileIdNotUsable")
        }
        val parents = metadata.optJSONArray("parents") ?: JSONArray()
        for (index in 0 until parents.length()) {
            val parent = files[parents.optString(index)]
            if (parent == null || parent.owner != owner || parent.mimeType != FOLDER) {
                return error(404, "File not found: ${parents.optString(index)}.", "NOT_FOUND", "notFound")
            }
        }
        return null
    }

    private fun store(owner: String, metadata: JSONObject, content: ByteArray?): DriveFile {
        val id = metadata.optString("id").ifEmpty { id(33) }
        generated.remove(id)
        val parents = metadata.optJSONArray("parents") ?: JSONArray()
        val properties = metadata.optJSONObject("appProperties") ?: JSONObject()
        val file = DriveFile(
            id, owner, metadata.optString("name", "Untitled"), metadata.optString("mimeType", "application/octet-stream"),
            (0 until parents.length()).map { parents.getString(it) },
            properties.keys().asSequence().associateWith { properties.getString(it) },
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
            content,
        )
        files[id] = file
        return file
    }

    private fun resource(file: DriveFile): JSONObject {
        // trashed, ownedByMe, canDelete and canEdit are the same fixed values for every file.
        // Drive reports each file's own state, ownership and capabilities.
        val result = JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name)
            .put("mimeType", file.mimeType).put("parents", JSONArray(file.parents))
            .put("appProperties", JSONObject(file.appProperties)).put("createdTime", file.createdTime)
            .put("trashed", false).put("ownedByMe", true).put("capabilities", JSONObject().put("canDelete", true).put("canEdit", true))
            .put("webViewLink", if (file.mimeType == FOLDER) "https://drive.google.com/drive/folders/${file.id}" else "https://drive.google.com/file/d/${file.id}/view")
        if (file.content != null) {
            result.put("size", file.content.size.toString())
                .put("md5Checksum", MessageDigest.getInstance("MD5").digest(file.content).joinToString("") { "%02x".format(it) })
        }
        return result
    }

    private fun get(owner: String, id: String, query: Map<String, String>): MockResponse {
        val file = files[id]?.takeIf { it.owner == owner } ?: return error(404, "File not found: $id.", "NOT_FOUND", "notFound")
        if (query["alt"] == "media") {
            val content = file.content ?: return error(403, "Only files with binary content can be downloaded.", "PERMISSION_DENIED", "fileNotDownloadable")
            return MockResponse().setHeader("Content-Type", file.mimeType).setBody(okio.Buffer().write(content))
        }
        return json(200, project(resource(file), query["fields"] ?: "kind,id,name,mimeType"))
    }

    private fun delete(owner: String, id: String): MockResponse {
        if (files[id]?.owner != owner) return error(404, "File not found: $id.", "NOT_FOUND", "notFound")
        val gone = mutableSetOf(id)
        do {
            val more = files.values.filter { file -> file.id !in gone && file.parents.any { it in gone } }.map { it.id }
            gone += more
        } while (more.isNotEmpty())
        gone.forEach { files.remove(it) }
        return MockResponse().setResponseCode(204)
    }

    private fun generateIds(owner: String, query: Map<String, String>): MockResponse {
        val count = query["count"]?.toIntOrNull() ?: 10
        if (count !in 1..1000 || query["space"] ?: "drive" != "drive") return error(400, "Invalid Value", "INVALID_ARGUMENT", "invalid")
        val ids = List(count) { id(33).also { generated[it] = owner } }
        return json(200, JSONObject().put("kind", "drive#generatedIds").put("space", "drive").put("ids", JSONArray(ids)))
    }

    private fun about(owner: String, query: Map<String, String>): MockResponse {
        val fields = query["fields"] ?: return error(400, "The 'fields' parameter is required for this method.", "INVALID_ARGUMENT", "required")
        val used = files.values.filter { it.owner == owner }.sumOf { it.content?.size?.toLong() ?: 0L }.toString()
        // The limit is the same fixed figure for every account, and usage counts only file bytes
        // stored here. The trash usage is always "0". Drive reports the account's real quota and
        // usage.
        val quota = JSONObject().put("limit", "16106127360").put("usage", used).put("usageInDrive", used).put("usageInDriveTrash", "0")
        return json(200, project(JSONObject().put("kind", "drive#about").put("storageQuota", quota), fields))
    }

    private fun startUpload(request: RecordedRequest, owner: String, query: Map<String, String>): MockResponse {
        if (query["uploadType"] != "resumable") return error(400, "Invalid upload type", "INVALID_ARGUMENT", "invalid")
        val metadata = body(request)
        checkMetadata(owner, metadata)?.let { return it }
        val total = request.getHeader("X-Upload-Content-Length")?.let { it.toLongOrNull() ?: return error(400, "Invalid X-Upload-Content-Length", "INVALID_ARGUMENT", "invalid") }
        val uploadId = id(40)
        uploads[uploadId] = Upload(owner, metadata!!, total)
        return MockResponse().setHeader("Location", "https://www.googleapis.com${request.path}&upload_id=$uploadId")
            .setHeader("Content-Length", "0")
    }

    private fun uploadChunk(request: RecordedRequest, query: Map<String, String>): MockResponse {
        val upload = query["upload_id"]?.let { uploads[it] } ?: return error(404, "Upload session not found", "NOT_FOUND", "notFound")
        val done = { file: DriveFile -> json(200, project(resource(file), query["fields"] ?: "kind,id,name,mimeType")) }
        upload.fileId?.let { id -> files[id]?.let { return done(it) } ?: return error(410, "Upload session finished", "NOT_FOUND", "notFound") }
        val bytes = request.body.clone().readByteArray()
        val range = request.getHeader("Content-Range")
        val received = upload.data.size().toLong()
        val total: Long
        if (range == null) {
            if (received != 0L) return error(400, "Content-Range required", "INVALID_ARGUMENT", "invalid")
            total = bytes.size.toLong()
            upload.data.write(bytes)
        } else {
            val status = Regex("bytes \\*/([0-9]+)").matchEntire(range)
            val chunk = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(range)
            if (status != null && bytes.isEmpty()) {
                total = status.groupValues[1].toLong()
            } else {
                if (chunk == null) return error(400, "Invalid Content-Range", "INVALID_ARGUMENT", "invalid")
                val (first, last, size) = chunk.destructured.toList().map { it.toLong() }
                if (first > received || last - first + 1 != bytes.size.toLong() || last >= size) {
                    return error(400, "Invalid Content-Range", "INVALID_ARGUMENT", "invalid")
                }
                total = size
                // Bytes already stored from an earlier, repeated chunk are skipped.
                if (last + 1 > received) upload.data.write(bytes, (received - first).toInt(), (last + 1 - received).toInt())
            }
        }
        if (upload.total != null && upload.total != total) return error(400, "Upload length does not match X-Upload-Content-Length", "INVALID_ARGUMENT", "invalid")
        val now = upload.data.size().toLong()
        if (now > total) return error(400, "Too much data", "INVALID_ARGUMENT", "invalid")
        if (now < total) {
            return MockResponse().setResponseCode(308).setHeader("Content-Length", "0")
                .apply { if (now > 0) setHeader("Range", "bytes=0-${now - 1}") }
        }
        checkMetadata(upload.owner, upload.metadata)?.let { return it }
        val file = store(upload.owner, upload.metadata, upload.data.toByteArray())
        upload.fileId = file.id
        return done(file)
    }

    /** Applies a Google field mask such as "nextPageToken,files(id,name)" to a response. */
    private fun project(value: JSONObject, fields: String): JSONObject {
        if (fields.trim() == "*") return value
        val result = JSONObject()
        var at = 0
        while (at < fields.length) {
            val name = Regex("\\s*([A-Za-z0-9_]+)\\s*").matchAt(fields, at) ?: break
            at = name.range.last + 1
            val key = name.groupValues[1]
            var inner: String? = null
            if (at < fields.length && fields[at] == '(') {
                var depth = 0
                val start = at + 1
                while (at < fields.length) {
                    if (fields[at] == '(') depth++
                    if (fields[at] == ')' && --depth == 0) break
                    at++
                }
                inner = fields.substring(start, at)
                at++
            }
            if (at < fields.length && fields[at] == ',') at++
            val item = value.opt(key) ?: continue
            result.put(key, when {
                inner == null -> item
                item is JSONObject -> project(item, inner)
                item is JSONArray -> JSONArray((0 until item.length()).map { index ->
                    item.opt(index).let { if (it is JSONObject) project(it, inner) else it }
                })
                else -> item
            })
        }
        return result
    }

    private fun body(request: RecordedRequest): JSONObject? = runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrNull()

    private fun parameters(text: String): Map<String, String> = text.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun id(length: Int): String {
        val bytes = ByteArray(length)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).take(length)
    }

    private fun error(code: Int, message: String, status: String, reason: String = status.lowercase(Locale.ROOT)): MockResponse =
        json(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)
            .put("errors", JSONArray().put(JSONObject().put("message", message).put("domain", "global").put("reason", reason)))))

    private fun json(code: Int, body: JSONObject): MockResponse = BackendStandIn.json(code, body)
}
