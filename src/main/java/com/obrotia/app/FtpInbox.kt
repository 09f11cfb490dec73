/*
 * Keeps received JPEG uploads in the app's private files directory, each stored as an id.jpg image
 * beside an id.json record. commit validates and trims a staged file, optionally compresses it,
 * renames it into place and then writes its record. The other methods find records by id, owner or
 * album to list, update, release or delete them, and chunk reads the image back in Base64 pieces.
 * Record access goes through AtomicFile under a lock shared by every instance.
 */
package com.obrotia.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FtpInbox(context: Context) {
    private val root = File(context.filesDir, "ftp-inbox").apply { mkdirs() }
    val staging = File(root, "staging").apply { mkdirs() }

    @Synchronized
    fun commit(
        part: File,
        name: String,
        albumId: String,
        ownerSub: String,
        source: String = "FTP",
        externalKey: String = ""
    ): String {
        // This pass reads only the header, so the type and dimensions are checked without
        // allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(part.path, bounds)
        if (bounds.outMimeType != "image/jpeg" || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("Invalid JPEG")
        }
        val sample = BitmapFactory.Options().apply {
            var value = 1
            // Halves until the longer side fits 1024: for 4000x3000, 4000/2 is 2000, still over,
            // and 4000/4 is 1000, so the sample size is 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / value > 1024) value *= 2
            inSampleSize = value
        }
        // The bitmap is only decoded to prove the pixels can be decoded, then freed at once. A
        // null result throws.
        BitmapFactory.decodeFile(part.path, sample)?.recycle()
            ?: throw IllegalArgumentException("JPEG cannot be decoded")
        RandomAccessFile(part, "rw").use { raf ->
            val length = raf.length()
            if (length <= 4L) throw IllegalArgumentException("Empty JPEG")
            raf.seek(0)
            // The file must start with the FF D8 start-of-image bytes.
            if (raf.read() != 0xFF || raf.read() != 0xD8) {
                throw IllegalArgumentException("JPEG start marker missing")
            }
            // Only the last 64 KiB is searched for the end marker. A 10-byte file uses a 10-byte
            // window.
            val windowSize = minOf(length, 65_536L).toInt()
            val window = ByteArray(windowSize)
            raf.seek(length - windowSize)
            raf.readFully(window)
            // Scanning backward from windowSize - 2 finds the last FF D9 pair and keeps it + 1
            // inside the array.
            val end = (windowSize - 2 downTo 0).firstOrNull {
                window[it] == 0xFF.toByte() && window[it + 1] == 0xD9.toByte()
            } ?: throw IllegalArgumentException("JPEG end marker missing near file end ($length bytes received)")
            // Drop any trailing bytes after the last end-of-image marker.
            val extra = windowSize - end - 2
            // For example, with a 65536-byte window and the marker at 65500, extra is 34 and the
            // file loses 34 bytes. The sync flushes the shortened file to disk before it is
            // compressed and renamed.
            if (extra > 0) {
                raf.setLength(length - extra)
                raf.fd.sync()
            }
        }
        // Mobile-camera uploads are kept as received; other sources are compressed.
        val size = if (source == "MobileCamera") part.length() else IncomingPhotoProcessor.compress(part)
        // A random UUID string is 36 lowercase hex and dash characters, so it passes validateId.
        val id = UUID.randomUUID().toString()
        val file = File(root, "$id.jpg")
        if (!part.renameTo(file)) error("Cannot save received JPEG")
        // receivedSize is the compressed or original length. size is the length on disk after the
        // rename. ingestMaxBytes is null for uncompressed camera uploads.
        val record = JSONObject()
            .put("id", id)
            .put("albumId", albumId)
            .put("ownerSub", ownerSub)
            .put("name", name)
            .put("source", source)
            .put("externalKey", externalKey)
            .put("receivedSize", size)
            .put("ingestMaxBytes", if (source == "MobileCamera") JSONObject.NULL else IncomingPhotoProcessor.MAX_BYTES)
            .put("size", file.length())
            .put("createdAt", System.currentTimeMillis())
            .put("imported", false)
        // If the record cannot be written, the image is removed so that no jpg is left without a
        // record.
        try {
            save(record)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        return id
    }

    @Synchronized
    fun list(pendingOnly: Boolean = true, ownerSub: String? = null): JSONArray = synchronized(recordLock) {
        val rows = JSONArray()
        // Order follows each record's last write time, then file name. Unreadable or malformed
        // records are skipped silently.
        root.listFiles()?.filter { it.extension == "json" }
            ?.map { it to it.lastModified() }
            ?.sortedWith(compareBy<Pair<File, Long>> { it.second }.thenBy { it.first.name })
            ?.forEach { (file, _) ->
                val row = runCatching {
                    JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
                }.getOrNull() ?: return@forEach
                // pendingOnly false includes imported records, and a null ownerSub matches every
                // owner.
                if ((!pendingOnly || !row.optBoolean("imported")) &&
                    (ownerSub == null || row.optString("ownerSub") == ownerSub)
                ) rows.put(row)
            }
        rows
    }

    @Synchronized
    fun claimLegacy(ownerSub: String) = synchronized(recordLock) {
        require(ownerSub.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        // list takes recordLock again, and this is allowed because monitors are reentrant. Only
        // records with a blank owner are given this one.
        val rows = list(false)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.optString("ownerSub").isBlank()) save(row.put("ownerSub", ownerSub))
        }
    }

    private fun validateId(id: String) {
        // Allows only 36 hex or dash characters, so an id cannot form a path outside root.
        require(id.matches(Regex("[0-9a-f-]{36}")))
    }

    /**
     * Returns null if the record is missing, cannot be parsed, or belongs to a different owner or
     * album.
     */
    fun record(id: String, ownerSub: String, albumId: String): JSONObject? = synchronized(recordLock) {
        validateId(id)
        runCatching {
            val file = File(root, "$id.json")
            JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
        }.getOrNull()?.takeIf {
            it.optString("ownerSub") == ownerSub && it.optString("albumId") == albumId
        }
    }

    fun acknowledge(id: String) = synchronized(recordLock) {
        validateId(id); val file = File(root, "$id.json")
        // There is no catch here, so a missing or malformed record throws to the caller.
        val row = JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
        row.put("imported", true); save(row)
    }

    fun markDriveState(id: String, state: String, driveId: String? = null, error: String? = null) = synchronized(recordLock) {
        validateId(id); val file = File(root, "$id.json")
        val row = JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
        row.put("driveState", state)
        if (driveId != null) row.put("driveId", driveId)
        // A failure stores at most 200 characters and stamps the attempt time. A call without an
        // error clears the earlier error.
        if (error != null) row.put("driveError", error.take(200)).put("lastDriveAttemptAt", System.currentTimeMillis())
        else row.remove("driveError")
        save(row)
    }

    fun file(id: String): File {
        validateId(id); return File(root, "$id.jpg")
    }

    fun releaseUploadedCopy(id: String, ownerSub: String, albumId: String): Long = synchronized(recordLock) {
        val row = record(id, ownerSub, albumId) ?: error("ไม่พบภาพในบัญชีนี้")
        val result = UploadedPhotoCleanup.release(
            file(id),
            UploadedPhotoCleanup.Receipt(
                row.optString("ownerSub"), row.optString("albumId"), row.optString("driveId"),
                row.optBoolean("imported") && row.optString("driveState") == "uploaded"
            ),
            ownerSub,
            albumId
        )
        // This is reached only if release returns. A throw leaves the record unchanged.
        row.put("localReleased", true).put("localReleasedAt", System.currentTimeMillis())
        save(row)
        result
    }

    fun delete(id: String) {
        synchronized(recordLock) {
            validateId(id)
            // A missing file is ignored, because File.delete only returns false.
            File(root, "$id.jpg").delete()
            AtomicFile(File(root, "$id.json")).delete()
        }
    }

    fun deleteAlbum(albumId: String, ownerSub: String) = synchronized(recordLock) {
        // Only this owner's records are fetched, so other owners' photos in the same album stay.
        val rows = list(false, ownerSub)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.optString("albumId") == albumId) delete(row.getString("id"))
        }
    }

    /**
     * Callers move offset forward by each decoded length. An offset equal to the file length
     * returns an empty string.
     */
    fun chunk(id: String, offset: Long): String {
        require(offset >= 0)
        return RandomAccessFile(file(id), "r").use { raf ->
            require(offset <= raf.length())
            raf.seek(offset)
            // 196,608 bytes encode to exactly 262,144 Base64 characters.
            val out = ByteArray(minOf(196_608L, raf.length() - offset).toInt())
            raf.readFully(out)
            Base64.encodeToString(out, Base64.NO_WRAP)
        }
    }

    private fun save(row: JSONObject) {
        val json = AtomicFile(File(root, "${row.getString("id")}.json"))
        // AtomicFile writes to a new file and swaps it in on finishWrite, so readers see either
        // the old record or the new one. failWrite discards a partial write.
        val out: FileOutputStream = json.startWrite()
        try { out.write(row.toString().toByteArray(Charsets.UTF_8)); json.finishWrite(out) }
        catch (error: Exception) { json.failWrite(out); throw error }
    }

    /**
     * Because the lock is in the companion object, it serializes record access across all FtpInbox
     * instances in the process.
     */
    companion object { private val recordLock = Any() }
}
