/*
 * Walks each distinct MTP storage breadth-first from its root, listing folders through readHandles
 * and describing objects through readInfo. Folders are queued, and files that UsbPhotoRules names
 * and accepts as JPEG go to onJpeg with the normalized name. checkActive runs before each storage,
 * folder and handle, so a caller can stop the walk only by throwing from it.
 */
package com.obrotia.app

import android.mtp.MtpConstants
import java.util.ArrayDeque
import java.util.LinkedHashSet

object MtpCardScanner {
    data class ObjectInfo(
        val handle: Int,
        val storage: Int,
        val name: String,
        val format: Int,
        val size: Long,
        val created: Long
    )

    data class Result(
        val handles: Set<Int>,
        val jpegCount: Int,
        val readableStorages: Int,
        val unreadableObjects: Int
    )

    fun scan(
        storages: IntArray,
        readHandles: (storage: Int, parent: Int) -> IntArray?,
        readInfo: (handle: Int) -> ObjectInfo?,
        checkActive: () -> Unit,
        onJpeg: (ObjectInfo) -> Unit
    ): Result {
        /**
         * This set is shared across storages, so a handle reported under two storages is handled
         * once. It is also the handle set returned, and it includes folders, rejected files and
         * unreadable objects.
         */
        val seen = LinkedHashSet<Int>()
        var jpegs = 0
        var readableStorages = 0
        var unreadable = 0

        for (storage in storages.distinct()) {
            checkActive()
            val queue = ArrayDeque<Int>()
            val visited = LinkedHashSet<Int>()
            var storageReadable = false
            queue += 0

            while (queue.isNotEmpty()) {
                checkActive()
                val parent = queue.removeFirst()
                if (!visited.add(parent)) continue
                val handles = readHandles(storage, parent)
                if (handles != null) storageReadable = true
                // Example: root 0 lists nothing, so -1 is queued; if -1 then lists [5], object 5
                // is read. The visited set keeps -1 from being listed twice.
                if (parent == 0 && (handles == null || handles.isEmpty())) {
                    // Empty root listing: retry with parent handle -1.
                    queue += -1
                }
                for (handle in handles ?: intArrayOf()) {
                    checkActive()
                    if (handle == 0 || handle == -1 || !seen.add(handle)) continue
                    val info = readInfo(handle)
                    if (info == null) {
                        unreadable++
                        continue
                    }
                    if (info.format == MtpConstants.FORMAT_ASSOCIATION) {
                        queue += handle
                        continue
                    }
                    val jpegName = UsbPhotoRules.jpegName(info.name, info.format)
                    if (jpegName != null && UsbPhotoRules.accepts(jpegName, info.size)) {
                        jpegs++
                        onJpeg(info.copy(name = jpegName))
                    }
                }
            }
            // A storage counts as readable once any of its listings returned non-null, even an
            // empty array.
            if (storageReadable) readableStorages++
        }

        return Result(seen.toSet(), jpegs, readableStorages, unreadable)
    }
}
