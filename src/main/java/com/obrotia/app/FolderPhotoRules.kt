/*
 * Decides when a folder photo is stable and whether it is a JPEG.
 */
package com.obrotia.app

import java.util.Locale

internal class FolderPhotoRules {
    private val stability = mutableMapOf<String, String>()

    /**
     * True only if the previous call stored the same fingerprint for this id; a first sighting
     * returns false.
     */
    fun ready(id: String, fingerprint: String): Boolean = stability.put(id, fingerprint) == fingerprint

    fun retain(ids: Set<String>) {
        stability.keys.retainAll(ids)
    }

    companion object {
        fun jpeg(name: String, mime: String): Boolean =
            mime == "image/jpeg" || name.lowercase(Locale.ROOT).let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
    }
}
