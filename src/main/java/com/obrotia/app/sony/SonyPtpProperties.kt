package com.obrotia.app.sony

/**
 * Parser of Sony's GetAllExtDevicePropInfo (0x9209) data: a 64-bit count, then per property
 * code, data type, get/set, is-enabled, factory value, current value and form (range or
 * enumeration).
 */
object SonyPtpProperties {
    private const val FORM_RANGE = 1
    private const val FORM_ENUMERATION = 2
    private const val UINT8 = 0x0002
    private const val UINT64 = 0x0008

    @Throws(SonyPtpParseException::class)
    fun parseAll(data: ByteArray): List<SonyDeviceProperty> {
        val reader = SonyPtpReader(data)
        val count = reader.value(UINT64) as Long
        // Each property takes at least 9 bytes, so a larger count cannot be real.
        if (count < 0 || count > data.size / 9) throw SonyPtpParseException("Malformed Sony property count $count")
        return List(count.toInt()) { property(data, reader) }
    }

    private fun property(data: ByteArray, reader: SonyPtpReader): SonyDeviceProperty {
        val code = reader.u16()
        val dataType = reader.u16()
        val getSet = reader.value(UINT8) as Long
        val isEnabled = reader.value(UINT8) as Long
        reader.value(dataType)
        val current = reader.value(dataType) as? Long
        var settable: List<Long> = emptyList()
        when ((reader.value(UINT8) as Long).toInt()) {
            FORM_RANGE -> repeat(3) { reader.value(dataType) }
            FORM_ENUMERATION -> {
                // The first list holds the values that can be set now.
                settable = values(reader, dataType)
                // Newer bodies add a second list (all supported values) whose count is below 0x200;
                // without it the next two bytes are the next property code (0x5xxx or 0xDxxx).
                if (reader.offset + 2 <= data.size && SonyPtpReader(data, reader.offset).u16() < 0x200) {
                    values(reader, dataType)
                }
            }
        }
        return SonyDeviceProperty(code, current, getSet == 1L, isEnabled == 1L, settable)
    }

    private fun values(reader: SonyPtpReader, dataType: Int): List<Long> =
        List(reader.u16()) { reader.value(dataType) }.filterIsInstance<Long>()

    fun find(all: List<SonyDeviceProperty>, code: Int): SonyDeviceProperty? = all.firstOrNull { it.code == code }

    fun scalar(all: List<SonyDeviceProperty>, code: Int): Long? = find(all, code)?.currentValue
}
