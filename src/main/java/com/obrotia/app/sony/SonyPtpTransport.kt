package com.obrotia.app.sony

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val USB_RECIPIENT_ENDPOINT = 2

// Standard CLEAR_FEATURE(ENDPOINT_HALT) control request addressed to the endpoint.
internal fun UsbDeviceConnection.clearEndpointHalt(
    endpoint: UsbEndpoint,
    trace: (String) -> Unit,
) {
    // The result is only traced, never thrown, so a failed clear-halt (negative result) does not
    // stop the caller.
    val result = controlTransfer(
        2,
        1,
        0,
        endpoint.address,
        null,
        0,
        1_000,
    )
    trace("USB clear-halt endpoint=${endpoint.address.hex()} result=$result")
}

/**
 * Each value takes four little-endian bytes, e.g. [1] becomes 01 00 00 00.
 */
internal fun IntArray.toPayload(): ByteArray =
    ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN).also { output ->
        for (value in this) output.putInt(value)
    }.array()

/**
 * Only the low 16 bits are kept, e.g. 0x12345 becomes 45 23.
 */
internal fun Int.le16(): ByteArray = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
    .putShort(toShort())
    .array()

private fun Int.le32(): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    .putInt(this)
    .array()

/**
 * Masking keeps the value unsigned: bytes FF FF give 65535, not -1. Needs offset + 2 <= size.
 */
internal fun ByteArray.u16(offset: Int): Int = ByteBuffer.wrap(this, offset, 2)
    .order(ByteOrder.LITTLE_ENDIAN)
    .short
    .toInt() and 0xFFFF

/**
 * Returned as Long so FF FF FF FF gives 4294967295 rather than -1.
 */
internal fun ByteArray.u32(offset: Int): Long = ByteBuffer.wrap(this, offset, 4)
    .order(ByteOrder.LITTLE_ENDIAN)
    .int
    .toLong() and 0xFFFF_FFFFL

internal fun Int.hex(): String = "0x%04X".format(this)

internal fun Int.hex32(): String = "0x%08X".format(this)
