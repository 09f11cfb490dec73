/*
 * Reads one PTP container from a bulk input by checking a 12-byte little-endian header and then
 * taking its body. Data containers for the expected transaction are streamed to the sink. Any
 * other container is read into memory, capped at 1 MiB.
 */
package com.obrotia.app.sony

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SonyPtpInput(
    private val input: SonyBulkInput,
    private val trace: (String) -> Unit = {},
    private val hostReadSize: Int = DEFAULT_HOST_READ_SIZE,
) {
    @Throws(SonyPtpException::class, IOException::class)
    fun read(sink: OutputStream?, transactionId: Int, operation: Int): SonyPtpContainer {
        val header = ByteBuffer.wrap(input.exact(MIN_CONTAINER_BYTES, hostReadSize)).order(
            ByteOrder.LITTLE_ENDIAN,
        )
        val length = header.int
        val type = header.short.toInt() and 0xffff
        val code = header.short.toInt() and 0xffff
        val actualTransaction = header.int
        // Length includes the header, so 12 means an empty payload. Up to 128 MiB passes here, but
        // only streamed data may exceed 1 MiB.
        if (length !in MIN_CONTAINER_BYTES..MAX_PTP_LENGTH) {
            throw SonyPtpException("Sony returned an invalid PTP container size: $length")
        }
        if (type !in 1..4) throw SonyPtpException("Invalid Sony PTP container type $type")
        if (sink != null) {
            trace("image container length=$length type=$type code=0x%04X tx=$actualTransaction".format(code))
        }
        // Responses, events and data carrying another transaction id go to the in-memory branch
        // even when a sink is given.
        val payload = if (sink != null && type == TYPE_DATA &&
            actualTransaction == transactionId
        ) {
            if (code != operation) throw SonyPtpException("Unexpected operation in Sony image transfer")
            // A 40,012-byte container has a 40,000-byte body, which arrives as two 16,384-byte
            // chunks and then 7,232 bytes.
            var remaining = length - MIN_CONTAINER_BYTES
            while (remaining > 0) {
                val chunk = input.exact(remaining.coerceAtMost(STREAM_CHUNK), STREAM_CHUNK)
                sink.write(chunk)
                remaining -= chunk.size
            }
            // Streamed bytes are not kept, so a streamed container carries an empty payload.
            ByteArray(0)
        } else {
            if (length > MAX_METADATA_LENGTH) {
                throw SonyPtpException("Unexpected oversized PTP metadata packet")
            }
            input.exact(length - MIN_CONTAINER_BYTES, hostReadSize)
        }
        return SonyPtpContainer(type, code, actualTransaction, payload)
    }

    private companion object {
        const val MIN_CONTAINER_BYTES = 12
        const val MAX_PTP_LENGTH = 128 * 1024 * 1024
        const val MAX_METADATA_LENGTH = 1024 * 1024
        const val DEFAULT_HOST_READ_SIZE = 512
        const val STREAM_CHUNK = 512 * 32
        const val TYPE_DATA = 2
    }
}
