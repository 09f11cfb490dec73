/*
 * Stores imported photos as JPEG files in an app-private directory and keeps them in step with the
 * album rows reached through dao. Every method that changes files or rows runs under one Mutex
 * kept in the companion object, so all instances share it and these operations never interleave.
 * An import writes a .part file, checks and compresses it, renames it to .jpg and only then
 * inserts the row.
 */
package com.obrotia.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

class AlbumRepository(private val context: Context) {
    val dao = ObrotiaDatabase.get(context).albums()
    companion object { private val lock = Mutex() }

    /**
     * mkdirs runs on every call, so the directory is recreated if it was removed.
     */
    private fun directory(): File = File(context.filesDir, scopedDataName("photos")).apply { mkdirs() }
    fun file(photo: PhotoEntity): File = File(directory(), photo.fileName)

    @Throws(IOException::class, JSONException::class)
    suspend fun import(albumId: Long, uri: Uri, sizeChoice: String): Long = lock.withLock {
        val resolver = context.contentResolver
        // A failing display-name lookup falls back to the default name
        val name = try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        } catch (_: Exception) {
            null
        } ?: "Photo.jpg"
        val target = File(directory(), "${UUID.randomUUID()}.jpg")
        // The partial file reuses the UUID, so its name matches no stored .jpg name until the
        // rename.
        val temporary = File(directory(), "${target.nameWithoutExtension}.part")
        try {
            resolver.openInputStream(uri)?.use { input ->
                temporary.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Cannot read $name")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temporary.path, bounds)
            require(bounds.outMimeType == "image/jpeg" && bounds.outWidth > 0 && bounds.outHeight > 0) { "$name is not a readable JPEG" }
            var sample = 1
            // Doubles the sample until the longer side is at most 1024: a 4000-pixel side gives
            // 4000, 2000, then 1000, so sample is 4.
            while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
            // A full decode at that sample shows the pixels, not just the header, are readable;
            // the bitmap is recycled at once.
            BitmapFactory.decodeFile(temporary.path, BitmapFactory.Options().apply { inSampleSize = sample })?.recycle()
                ?: throw IllegalArgumentException("$name cannot be decoded")
            IncomingPhotoProcessor.compress(temporary)
            // Bounds are read again so the stored width and height describe the file after
            // compression.
            BitmapFactory.decodeFile(temporary.path, bounds)
            check(temporary.renameTo(target)) { "Cannot save $name" }
            dao.insert(PhotoEntity(albumId = albumId, fileName = target.name, displayName = name, sourceUri = uri.toString(), bytes = target.length(), width = bounds.outWidth, height = bounds.outHeight, sizeChoice = sizeChoice))
        } catch (error: Exception) {
            // Any failure, including the insert, removes both files before rethrowing, so no file
            // is left without a row.
            temporary.delete(); target.delete(); throw error
        }
    }

    suspend fun deletePhoto(photo: PhotoEntity) = lock.withLock {
        // The row goes first; if the file delete fails, recoverFiles later removes the
        // unreferenced file.
        dao.deletePhoto(photo.id); file(photo).delete()
    }

    // Removes photo and partial files that no database row refers to
    suspend fun recoverFiles() = lock.withLock {
        // With the lock held no import is mid-write, so any .part file found is left over from an
        // interrupted import.
        val indexed = dao.storedFileNames().toSet()
        directory().listFiles()?.forEach { if (it.isFile && it.name !in indexed && (it.extension == "jpg" || it.extension == "part")) it.delete() }
    }

    suspend fun deleteAlbum(id: Long) = lock.withLock {
        // File names are read before the rows go, since they cannot be found afterwards. Files are
        // deleted only once the rows are gone; the query never removes album 1.
        val photos = dao.albumFiles(id); dao.deleteAlbum(id); if (dao.albumFiles(id).isEmpty()) photos.forEach { file(it).delete() }
    }
}
