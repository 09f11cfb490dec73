/*
 * Builds exact-length byte arrays from a packet-based read callback and keeps leftover bytes for
 * the next call. exact drains the buffer first, then reads chunks rounded up to whole packets.
 * clear discards the leftovers. active runs before every loop step.
 */
package com.obrotia.app.sony

class SonyBulkInput(
    private val packetSize: Int,
    private val read: (ByteArray) -> Int,
    private val active: () -> Unit,
    private val maxReadBytes: Int = 16_384
) {
    private var buffered = ByteArray(0)
    private var position = 0

    init {
        require(packetSize in 1..4096)
        // maxReadBytes is a whole number of packets, so a capped chunk stays packet-aligned.
        require(maxReadBytes in packetSize..(512 * 1024) && maxReadBytes % packetSize == 0)
    }

    fun clear() {
        buffered = ByteArray(0)
        position = 0
    }

    fun exact(size: Int, minimumReadBytes: Int = packetSize): ByteArray {
        require(size in 0..(40 * 1024 * 1024))
        require(minimumReadBytes in 1..maxReadBytes)
        val result = ByteArray(size)
        var offset = 0
        var failures = 0
        var empties = 0
        while (offset < size) {
            active()
            if (position < buffered.size) {
                val count = minOf(buffered.size - position, size - offset)
                buffered.copyInto(result, offset, position, position + count)
                position += count
                offset += count
                // Releases the array once it has been consumed.
                if (position == buffered.size) clear()
                continue
            }
            // Example with packetSize 512: 1000 bytes remaining round up to 1024, while 10 bytes
            // remaining with the default minimum become 512. The result is capped at maxReadBytes.
            val next = ByteArray(
                minOf(maxReadBytes, ((maxOf(size - offset, minimumReadBytes) + packetSize - 1) / packetSize) * packetSize)
            )
            val count = read(next)
            when {
                // Two failed reads abort unless a successful read comes between them, because a
                // positive count resets both counters.
                count < 0 -> if (++failures >= 2) throw SonyPtpException("Sony USB read failed; reconnect the camera")
                // Up to 32 empty reads are tolerated.
                count == 0 -> if (++empties > 32) throw SonyPtpException("Sony USB empty-packet limit exceeded")
                // Keeps only the bytes actually received. A count larger than the buffer falls
                // through to the error branch.
                count <= next.size -> {
                    buffered = next.copyOf(count)
                    position = 0
                    failures = 0
                    empties = 0
                }
                else -> throw SonyPtpException("Sony USB returned invalid byte count")
            }
        }
        return result
    }
}
