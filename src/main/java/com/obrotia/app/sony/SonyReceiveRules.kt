/*
 * Decides from the raw D215 value whether an image is queued, and derives a SHA-256 hex key from
 * owner, album, camera and image bytes; both contentKey overloads give the same key for the same
 * content.
 */
package com.obrotia.app.sony

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object SonyReceiveRules {
    /**
     * Only 0x8001..0x80FF counts: 0x8001 is true, while 0x8000 and null are false.
     */
    fun hasQueuedImage(pendingImages: Long?): Boolean =
        pendingImages != null && pendingImages in 0x8001L..0x80FFL

    fun contentKey(owner: String, album: String, camera: String, jpeg: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // NUL separators keep the fields apart, so owner "ab" with album "c" differs from owner
        // "a" with album "bc".
        digest.update("$owner\u0000$album\u0000$camera\u0000".toByteArray(Charsets.UTF_8))
        return digest.digest(jpeg).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    fun contentKey(owner: String, album: String, camera: String, file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$owner\u0000$album\u0000$camera\u0000".toByteArray(Charsets.UTF_8))
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
