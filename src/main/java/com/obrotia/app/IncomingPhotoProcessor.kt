/*
 * Shrinks an oversized incoming photo file in place and reports the size it had before.
 */
package com.obrotia.app

import android.util.Base64
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal object IncomingPhotoProcessor {
    const val MAX_BYTES = 600_000
    /**
     * Synchronized, so one compression runs at a time. Files of 600,000 bytes or less return
     * untouched; larger ones are re-encoded, written to a sibling file, synced and renamed over
     * the original, so it is replaced only by fully written bytes.
     */
    @Synchronized fun compress(file: File): Long {
        val original = file.length()
        require(original > 0L) { "ไฟล์ภาพว่าง" }
        if (original <= MAX_BYTES) return original
        val source = file.readBytes()
        val output = Base64.decode(
            ClientPhotoProcessor.prepareBytes(source, JSONObject(), 8_000, "high")
                .getString("image"),
            Base64.NO_WRAP
        )
        check(output.isNotEmpty() && output.size <= MAX_BYTES)
        val temporary = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.compressed")
        try {
            temporary.outputStream().use { stream ->
                stream.write(output)
                stream.fd.sync()
            }
            check(temporary.renameTo(file)) { "บันทึกภาพที่ย่อแล้วไม่สำเร็จ" }
        } finally {
            // Removes the temporary file when the rename did not happen.
            temporary.delete()
        }
        return original
    }
}
