/*
 * Indexes local photo files under hashed source ids, publishes them to a gallery, and later
 * returns processed bytes for an indexed id. authorize must run before prepare or upload, because
 * both read the shared context and owner, and disconnect clears owner so later calls fail their
 * checks. upload writes one JSON record per source id under filesDir, reserves or reuses a
 * gallery, merges its file list and publishes it. prepare reads that record back, checks its owner
 * and path, and processes the file.
 */
package com.obrotia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal object DirectCloudUpload {
    private val lock = Any()
    @Volatile private var app: Context? = null
    @Volatile private var owner: String? = null
    /**
     * Accepts only ids in the form CloudReceiptIdentity.sourceId produces, so an id cannot put
     * path separators into an index file name.
     */
    private val stableId = Regex("""local_[a-f0-9]{64}""")

    fun authorize(context: Context, subject: String) {
        app = context.applicationContext
        owner = subject
    }

    fun disconnect() {
        owner = null
    }

    private fun record(context: Context, id: String): AtomicFile {
        require(stableId.matches(id))
        val directory = File(context.filesDir, "cloud-source-index").apply { mkdirs() }
        return AtomicFile(File(directory, "$id.json"))
    }

    fun prepare(id: String, look: JSONObject, edge: Int, qualityLevel: String = ""): JSONObject {
        val context = app ?: error("เข้าสู่ระบบก่อนส่งภาพ")
        val subject = owner ?: error("เข้าสู่ระบบก่อนส่งภาพ")
        check(AppSession.isActive())
        require(stableId.matches(id))
        val record = JSONObject(
            record(context, id).openRead().bufferedReader().use { it.readText() },
        )
        // A record written under another subject is refused, so one account cannot read a file
        // indexed by another.
        check(record.getString("owner") == subject)
        val file = File(record.getString("path"))
        val canonical = file.canonicalPath
        // The trailing separator stops a sibling directory such as files-other from passing the
        // prefix test against files.
        check(canonical.startsWith(context.filesDir.canonicalPath + File.separator))
        val length = file.length()
        // Source files must be non-empty and at most 30 MiB.
        require(length in 1..31_457_280L)
        val prepared = ClientPhotoProcessor.prepareBytes(file.readBytes(), look, edge, qualityLevel)
        // Checked again after processing, because the owner or session may change while the bytes
        // are prepared.
        check(owner == subject && AppSession.isActive())
        return prepared.put("name", record.getString("name"))
    }

    fun upload(
        context: Context,
        token: String,
        subject: String,
        album: String,
        title: String,
        file: File,
        name: String,
        key: String,
    ): JSONObject = synchronized(lock) {
        check(owner == subject && AppSession.isActive())
        val id = CloudReceiptIdentity.sourceId(subject, album, key)
        // Written through AtomicFile, so a failed write rolls back and prepare never reads a
        // partial record.
        val atomic = record(context, id)
        val stream = atomic.startWrite()
        try {
            stream.write(
                JSONObject()
                    .put("owner", subject)
                    .put("album", album)
                    .put("path", file.canonicalPath)
                    .put("name", name)
                    .toString()
                    .toByteArray(),
            )
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            atomic.failWrite(stream)
            throw e
        }

        val configuration = AutoGalleryManager.configuration(context, album, subject)
            ?: JSONObject().put("albumId", album).put("title", title).put("photoMaxEdge", 2000)
        configuration.put("localDelivery", true)
        // A quality preset raises the edge to 8000. Otherwise only 2000, 3000 or 4000 are kept,
        // and any other value becomes 2000, including a missing one, which optInt reads as 0.
        if (configuration.optString("photoQuality") in listOf("high", "medium", "low")) {
            configuration.put("photoMaxEdge", 8000)
        } else if (configuration.optInt("photoMaxEdge") !in listOf(2000, 3000, 4000)) {
            configuration.put("photoMaxEdge", 2000)
        }
        // With no gallery id yet, one is reserved and registered unapplied with an empty file list
        // before its state is fetched.
        if (configuration.optString("existingId").isBlank()) {
            val created = GalleryPublisher.request("POST", "/api/galleries/reserve", token, configuration)
            configuration.put("existingId", created.getString("id"))
            AutoGalleryManager.register(context, configuration.put("files", JSONArray()), markApplied = false)
        }
        val state = GalleryPublisher.request("GET", "/api/galleries/${configuration.getString("existingId")}/state", token)
        val files = state.optJSONArray("sourceFiles") ?: JSONArray()
        val drafts = state.optJSONArray("draftFiles") ?: JSONArray()
        // Merge draft files into the source list without duplicates, then add this file.
        for (index in 0 until drafts.length()) {
            val draft = drafts.getString(index)
            if ((0 until files.length()).none { files.getString(it) == draft }) files.put(draft)
        }
        // The id is appended only if absent, so uploading the same key again keeps a single entry.
        if ((0 until files.length()).none { files.getString(it) == id }) files.put(id)
        configuration.put("files", files).put("localDelivery", true)
        GalleryPublisher.publish(configuration, token)
        // Checked again after the network calls, so a sign-out during them skips marking the
        // configuration applied.
        check(owner == subject && AppSession.isActive())
        AutoGalleryManager.register(context, configuration, markApplied = true)
        JSONObject().put("id", id).put("name", name)
    }
}
