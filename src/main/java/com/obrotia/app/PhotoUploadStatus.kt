/*
 * Counts in-flight uploads per owner, album and photo, and turns a photo's drive id and state into
 * a display status.
 */
package com.obrotia.app

import java.util.concurrent.ConcurrentHashMap

object PhotoUploadStatus {
    // Number of uploads currently running per photo
    private val active = ConcurrentHashMap<Key, Int>()
    private data class Key(val owner: String, val album: String, val photo: String)
    fun begin(owner: String, album: String, photo: String) {
        val key = Key(owner, album, photo)
        active.compute(key) { _, count -> (count ?: 0) + 1 }
    }
    fun end(owner: String, album: String, photo: String) {
        val key = Key(owner, album, photo)
        // Drops the entry instead of storing zero. An end without a matching begin is ignored.
        active.computeIfPresent(key) { _, count -> if (count > 1) count - 1 else null }
    }
    fun resolve(owner: String, album: String, photo: String, driveId: String, state: String): String =
        when {
            driveId.isNotBlank() -> "uploaded"
            state == "failed" -> "failed"
            // A stored uploading state counts only while a begin here is unmatched. Otherwise it
            // shows as waiting.
            state == "uploading" &&
                (active[Key(owner, album, photo)] ?: 0) > 0 -> "uploading"
            else -> "waiting"
        }
}
