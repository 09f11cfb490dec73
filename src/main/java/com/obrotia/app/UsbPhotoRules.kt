/*
 * Validates and names JPEG files from a USB camera and derives a stable SHA-256 key for each
 * photo.
 */
package com.obrotia.app

import android.mtp.MtpConstants
import java.security.MessageDigest

object UsbPhotoRules {
    /**
     * Upper size bound of 128 MiB, which accepts enforces.
     */
    const val MAX_BYTES = 128L * 1024 * 1024

    fun jpegName(name: String, format: Int): String? {
        // The limit of 235 leaves room for an appended ".jpg": 235 + 4 = 239, which is within the
        // 240-character limit in accepts.
        val value = name.takeIf {
            it.isNotBlank() && it.length <= 235 &&
                '/' !in it && '\\' !in it && it.none(Char::isISOControl)
        } ?: return null
        if (value.endsWith(".jpg", true) || value.endsWith(".jpeg", true)) return value
        // A name without a JPEG extension is kept only when the format reports EXIF JPEG, for
        // example "IMG1" becomes "IMG1.jpg"; otherwise the result is null.
        return if (format == MtpConstants.FORMAT_EXIF_JPEG) "$value.jpg" else null
    }

    fun accepts(name: String, size: Long): Boolean {
        // Files of 0 to 4 bytes are rejected.
        return size in 5..MAX_BYTES &&
            name.length in 1..240 &&
            '/' !in name && '\\' !in name && name.none(Char::isISOControl) &&
            (name.endsWith(".jpg", true) || name.endsWith(".jpeg", true))
    }

    fun key(owner: String, album: String, camera: String, storage: Int, handle: Int, name: String, size: Long, created: Long): String =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(owner, album, camera, storage, handle, name, size, created).joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }
}
