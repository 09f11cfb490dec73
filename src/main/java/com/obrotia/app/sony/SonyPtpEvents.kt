/*
 * Rebuilds PTP event containers from interrupt-transfer chunks. accept appends bytes to a pending
 * buffer, then loops: it parses a 12-byte little-endian header and, once the whole container is
 * buffered, removes it and emits an Event. A partial container waits in the buffer for the next
 * call.
 */
package com.obrotia.app.sony

import java.nio.ByteBuffer
import java.nio.ByteOrder

class SonyPtpEvents(
    private val emit: (Event) -> Unit,
) {
    data class Event(
        val code: Int,
        val transactionId: Int,
        val parameters: List<Int>,
    )

    private var pending = ByteArray(0)

    fun accept(bytes: ByteArray, count: Int) {
        require(count in 0..bytes.size)
        /**
         * Fails with IllegalArgumentException once unconsumed plus new bytes would pass 4096, so
         * an unending partial stream cannot grow the buffer.
         */
        require(pending.size + count <= MAX_BUFFER) { "Sony event buffer exceeded limit" }
        pending += bytes.copyOf(count)

        while (pending.size >= MIN_CONTAINER_BYTES) {
            val header = ByteBuffer.wrap(pending).order(ByteOrder.LITTLE_ENDIAN)
            val length = header.int
            val type = header.short.toInt() and 0xffff
            val code = header.short.toInt() and 0xffff
            val transactionId = header.int
            // Framing is checked before waiting for the rest, so a bad header fails at once
            // instead of stalling. For example, length 24 gives (24-12)/4 = 3 parameters, the most
            // allowed.
            require(
                length in MIN_CONTAINER_BYTES..MAX_EVENT_BYTES &&
                    (length - MIN_CONTAINER_BYTES) % 4 == 0 && type == TYPE_EVENT,
            ) {
                "Invalid Sony interrupt event framing"
            }
            if (pending.size < length) return
            val parameters = (0 until (length - MIN_CONTAINER_BYTES) / 4).map {
                header.int
            }
            // Bytes are removed before emit runs, so an exception thrown from emit leaves the
            // buffer already past this event.
            pending = pending.copyOfRange(length, pending.size)
            emit(Event(code, transactionId, parameters))
        }
    }

    private companion object {
        const val TYPE_EVENT = 4
        const val MIN_CONTAINER_BYTES = 12
        const val MAX_EVENT_BYTES = 24
        const val MAX_BUFFER = 4_096
    }
}
