/*
 * Empties leftover USB input: reads until a read returns nothing and reports how many bytes were
 * discarded, throwing when data keeps arriving.
 */
package com.obrotia.app.sony

object SonyStartupDrain {
    fun run(
        bufferSize: Int,
        active: () -> Unit,
        read: (ByteArray) -> Int,
    ): Int {
        // The buffer must be 512 to 524288 bytes, or require throws.
        require(bufferSize in MIN_BUFFER_SIZE..MAX_BUFFER_SIZE)
        val buffer = ByteArray(bufferSize)
        var drainedBytes = 0
        repeat(MAX_DRAIN_READS) {
            active()
            val count = read(buffer)
            if (count <= 0) return drainedBytes
            check(count <= buffer.size) { "USB returned an invalid drain byte count" }
            drainedBytes += count
        }
        // Reached only when all six reads returned data.
        throw SonyPtpException(
            "USB มีข้อมูลค้างต่อเนื่อง · ปิดแอปกล้องอื่น แล้วถอดและต่อสายใหม่",
        )
    }

    private const val MIN_BUFFER_SIZE = 512
    private const val MAX_BUFFER_SIZE = 512 * 1024
    private const val MAX_DRAIN_READS = 6
}
