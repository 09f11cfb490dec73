package com.obrotia.app.sony

import java.math.BigInteger

/**
 * Sequential little-endian reader of PTP datasets. Every read past the end, and every unknown data
 * type, throws SonyPtpParseException.
 */
class SonyPtpReader(private val data: ByteArray, offset: Int = 0) {
    var offset = offset
        private set

    @Throws(SonyPtpParseException::class)
    fun u16(): Int = unsigned(2).toInt()

    @Throws(SonyPtpParseException::class)
    fun u32(): Long = unsigned(4)

    /**
     * Integers up to 64 bits come back as Long (signed types sign-extended, UINT64 as its raw
     * bits), 128-bit integers as BigInteger, 0xFFFF as String and 0x4001..0x400A as a List of the
     * element values.
     */
    @Throws(SonyPtpParseException::class)
    fun value(dataType: Int): Any? = when {
        dataType == STRING -> string()
        dataType and ARRAY != 0 && (dataType and ARRAY.inv()) in 1..10 -> {
            val element = dataType and ARRAY.inv()
            val count = u32()
            // The count must fit in the bytes left, so a corrupt count cannot allocate a huge list.
            if (count * width(element) > data.size - offset) fail("array of $count elements")
            List(count.toInt()) { scalar(element) }
        }
        else -> scalar(dataType)
    }

    private fun scalar(dataType: Int): Any {
        val size = width(dataType)
        val signed = dataType % 2 == 1
        if (size == 16) {
            val bytes = take(16).reversedArray()
            return if (signed) BigInteger(bytes) else BigInteger(1, bytes)
        }
        val raw = unsigned(size)
        val shift = 64 - size * 8
        return if (signed && shift > 0) (raw shl shift) shr shift else raw
    }

    // PTP string: a count of UTF-16 units including the terminating NUL, 0 for an empty string.
    private fun string(): String {
        val count = unsigned(1).toInt()
        if (count == 0) return ""
        return String(take(count * 2), Charsets.UTF_16LE).substringBefore('\u0000')
    }

    private fun width(dataType: Int): Int = when (dataType) {
        1, 2 -> 1
        3, 4 -> 2
        5, 6 -> 4
        7, 8 -> 8
        9, 10 -> 16
        else -> fail("data type 0x%04X".format(dataType))
    }

    private fun unsigned(size: Int): Long {
        val bytes = take(size)
        var result = 0L
        for (index in size - 1 downTo 0) result = (result shl 8) or (bytes[index].toLong() and 0xFF)
        return result
    }

    private fun take(size: Int): ByteArray {
        if (offset < 0 || size > data.size - offset) fail("$size bytes at offset $offset")
        return data.copyOfRange(offset, offset + size).also { offset += size }
    }

    private fun fail(what: String): Nothing = throw SonyPtpParseException("Malformed PTP data: $what")

    private companion object {
        const val STRING = 0xFFFF
        const val ARRAY = 0x4000
    }
}
