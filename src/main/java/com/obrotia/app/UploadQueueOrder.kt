/*
 * Groups indexes by album in order of first appearance and can rotate that order so the album
 * after afterAlbum comes first. It then takes one index from each album per pass until every index
 * is used.
 */
package com.obrotia.app

import java.util.ArrayDeque

/** Interleaves photo indexes round-robin by album, optionally starting after a given album. */
object UploadQueueOrder {
    fun fairOrder(albums: List<String>, afterAlbum: String? = null): List<Int> {
        val queues = linkedMapOf<String, ArrayDeque<Int>>()
        albums.forEachIndexed { index, album ->
            queues.getOrPut(album) { ArrayDeque() }.add(index)
        }
        val rotation = queues.keys.toList()
        // A null or unknown afterAlbum gives -1 and leaves the order unrotated.
        val last = rotation.indexOf(afterAlbum)
        if (last >= 0) {
            val nextStart = rotation.drop(last + 1) + rotation.take(last + 1)
            val rotated = nextStart.map { it to queues.getValue(it) }
            queues.clear()
            rotated.forEach { (album, indexes) -> queues[album] = indexes }
        }
        val order = ArrayList<Int>(albums.size)
        // For example, [A,B,A,C] with afterAlbum A rotates to B,C,A and yields [1,3,0,2]; without
        // afterAlbum it yields [0,1,3,2].
        while (queues.isNotEmpty()) {
            val drained = queues.entries.iterator()
            while (drained.hasNext()) {
                val queue = drained.next().value
                order += queue.removeFirst()
                // Emptied queues are removed through the iterator, which ends the outer loop once
                // every index is placed.
                if (queue.isEmpty()) drained.remove()
            }
        }
        return order
    }
}
