/*
 * Checks parsing of PTP DeviceInfo datasets and Sony property lists, and building of PTP
 * containers and class-request payloads, against hand-assembled bytes. Bytes chains little-endian
 * writers: a string is a count byte followed by UTF-16 units, and an array is a 32-bit count
 * followed by 16-bit codes.
 */
package com.obrotia.app.sony

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SonyPtpTest {
    private class Bytes {
        val out = ByteArrayOutputStream()
        fun u8(v: Int) = apply { out.write(v) }
        fun u16(v: Int) = u8(v and 0xFF).u8(v shr 8 and 0xFF)
        fun u32(v: Long) = u16((v and 0xFFFF).toInt()).u16((v shr 16 and 0xFFFF).toInt())
        fun u64(v: Long) = u32(v and 0xFFFFFFFFL).u32(v ushr 32)
        /**
         * The count includes the terminator, so "1.00" writes 5 and then five 16-bit units, 11
         * bytes in all.
         */
        fun str(s: String) = apply {
            u8(s.length + 1)
            s.forEach { u16(it.code) }
            u16(0)
        }
        fun codes(vararg c: Int) = apply { u32(c.size.toLong()); c.forEach { u16(it) } }
        fun bytes(): ByteArray = out.toByteArray()
    }

    /**
     * Fields follow the PTP DeviceInfo order up to the device version; 0x1001 is listed twice, and
     * the parsed operation set must hold it once.
     */
    private fun deviceInfo() = Bytes().u16(100).u32(0x11).u16(100).str("Sony PTP Extensions").u16(0)
        .codes(0x1001, 0x9209, 0x1001).codes().codes(0xD215, 0xD222).codes().codes(0x3801)
        .str("Sony Corporation").str("ILCE-7M4").str("1.00").bytes()

    @Test
    fun deviceInfoDatasetIsReadInOrder() {
        val info = SonyPtpDeviceInfo.parse(deviceInfo())!!
        assertEquals("ILCE-7M4", info.model)
        assertEquals("1.00", info.deviceVersion)
        assertEquals(0x11L, info.vendorExtensionId)
        assertEquals(setOf(0x1001, 0x9209), info.operationsSupported)
        assertEquals(setOf(0xD215, 0xD222), info.devicePropertiesSupported)
        assertEquals(setOf(0x3801), info.imageFormats)
    }

    @Test
    fun truncatedDatasetFails() {
        val data = deviceInfo()
        // Cutting three bytes removes the version string's terminator and half of its last
        // character, which must give null.
        assertNull(SonyPtpDeviceInfo.parse(data.copyOf(data.size - 3)))
        // An array whose count runs past the end fails as well.
        assertNull(SonyPtpDeviceInfo.parse(Bytes().u16(100).u32(0).u16(0).u8(0).u16(0).u32(50).u16(1).bytes()))
    }

    @Test
    fun propertyListGivesSettableValuesAndCurrentValues() {
        val data = Bytes().u64(2)
            // D222 UINT16, writable, enabled, factory 1, current 16, enumeration: settable {16, 17},
            // then the second (supported) list of newer bodies.
            .u16(0xD222).u16(0x0004).u8(1).u8(1).u16(1).u16(16).u8(2).u16(2).u16(16).u16(17).u16(3).u16(1).u16(16).u16(17)
            // D215 UINT16, read-only, enabled, current 0x8001, no form.
            .u16(0xD215).u16(0x0004).u8(0).u8(1).u16(0).u16(0x8001).u8(0)
            .bytes()
        val all = SonyPtpProperties.parseAll(data)
        val destination = SonyPtpProperties.find(all, 0xD222)!!
        assertEquals(16L, destination.currentValue)
        assertTrue(destination.writable && destination.enabled && 17L in destination.settableValues)
        assertEquals(listOf(16L, 17L), destination.settableValues.toList())
        assertEquals(0x8001L, SonyPtpProperties.scalar(all, 0xD215))
        assertNull(SonyPtpProperties.scalar(all, 0xD25A))
        // Dropping the last byte removes the form flag of 0xD215, so the whole parse must throw
        // rather than return the first property alone.
        assertTrue(runCatching { SonyPtpProperties.parseAll(data.copyOf(data.size - 1)) }.exceptionOrNull() is SonyPtpParseException)
    }

    @Test
    fun containerAndClassRequests() {
        val container = SonyPtpCodec.buildContainer(1, 0x1002, 0, byteArrayOf(1, 0, 0, 0))
        // The first 16 is the 12-byte header plus 4 payload bytes; then come type 1, code 0x1002
        // as 02 10, transaction id 0 and the payload.
        assertArrayEquals(byteArrayOf(16, 0, 0, 0, 1, 0, 2, 0x10, 0, 0, 0, 0, 1, 0, 0, 0), container)
        assertArrayEquals(byteArrayOf(1, 0x40, 7, 0, 0, 0), SonyPtpCodec.cancelPayload(7))
        // The first two bytes give a length of 4 and the next two the code 0x2019, which is what
        // comes back.
        assertEquals(0x2019, SonyPtpCodec.deviceStatus(byteArrayOf(4, 0, 0x19, 0x20) + ByteArray(60), 4))
        // A second argument of -1 gives null even for a full 64-byte buffer.
        assertNull(SonyPtpCodec.deviceStatus(ByteArray(64), -1))
    }
}
