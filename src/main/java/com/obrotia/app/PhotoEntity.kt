/*
 * Immutable record of one imported photo in an album; id, MIME type, import time, favorite,
 * category and size choice have defaults.
 */
package com.obrotia.app

data class PhotoEntity(
    val id: Long = 0, val albumId: Long, val fileName: String,
    val displayName: String, val sourceUri: String, val mimeType: String = "image/jpeg",
    val bytes: Long, val width: Int, val height: Int, val importedAt: Long = System.currentTimeMillis(),
    val favorite: Boolean = false, val category: String = "", val sizeChoice: String = "Original",
)
