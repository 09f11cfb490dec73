package com.obrotia.app.sony

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Byte layouts of the PTP-over-USB bulk container and of the still-image class requests.
 */
object SonyPtpCodec {
    private const val CANCEL_REQUEST = 0x4001

    /** 12-byte header (length, type, code, transaction id; little-endian) followed by the payload. */
    fun buildContainer(type: Int, code: Int, transaction: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12 + payload.size)
            .putShort(type.toShort())
            .putShort(code.toShort())
            .putInt(transaction)
            .put(payload)
            .array()

    /**
     * Answer of Get Device Status (class request 0x67): wLength, then the response code, then
     * parameters. Null when the request failed or returned fewer than the four header bytes.
     */
    fun deviceStatus(data: ByteArray, length: Int): Int? {
        if (length < 4 || length > data.size || data.u16(0) < 4) return null
        return data.u16(2)
    }

    /** Data of Cancel Request (class request 0x64): cancellation code 0x4001, then the transaction id. */
    fun cancelPayload(id: Int): ByteArray =
        ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(CANCEL_REQUEST.toShort())
            .putInt(id)
            .array()
}
