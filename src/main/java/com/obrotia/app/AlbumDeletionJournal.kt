/*
 * Keeps one JSON record per owner and album in private SharedPreferences, under an owner:albumId
 * key. Another put for the same pair overwrites the earlier record. pending scans every stored
 * value and keeps those whose sub field equals the owner. Each method is synchronized on the
 * journal instance, and writes use commit, so they finish before returning.
 */
package com.obrotia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persists pending album deletions, keyed by owner and album ID. */
class AlbumDeletionJournal(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "album-deletion-journal", Context.MODE_PRIVATE,
    )

    /**
     * For example, owner "u1" and album "7" give the key "u1:7".
     */
    private fun key(owner: String, albumId: String) = "$owner:$albumId"

    @Synchronized
    fun put(owner: String, albumId: String, folderId: String, galleryId: String) = prefs.edit()
        .putString(
            key(owner, albumId),
            JSONObject()
                .put("sub", owner)
                .put("albumId", albumId)
                .put("folderId", folderId)
                .put("galleryId", galleryId)
                .toString(),
        ).commit()

    @Synchronized
    fun pending(owner: String): JSONArray {
        val result = JSONArray()
        // The cast sits inside runCatching, so non-string or malformed values are skipped rather
        // than thrown.
        prefs.all.values.mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }
            .filter { it.optString("sub") == owner }
            .forEach { result.put(it) }
        return result
    }

    @Synchronized
    fun contains(owner: String, albumId: String) = prefs.contains(key(owner, albumId))

    /** Returns whether the removal was committed. */
    @Synchronized
    fun remove(owner: String, albumId: String) = prefs.edit().remove(key(owner, albumId)).commit()
}
