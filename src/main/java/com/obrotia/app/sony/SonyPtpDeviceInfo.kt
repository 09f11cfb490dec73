/*
 * Decodes a PTP DeviceInfo dataset into a SonyDeviceInfo by reading each field in turn from one
 * SonyPtpReader. A SonyPtpParseException raised while reading makes parse return null, so no
 * partial result is ever returned.
 */
package com.obrotia.app.sony

object SonyPtpDeviceInfo {
    private const val DATATYPE_ARRAY_UINT16 = 0x4004
    private const val DATATYPE_STRING = 0xFFFF

    fun parse(data: ByteArray): SonyDeviceInfo? {
        val r = SonyPtpReader(data)
        return try {
            val version = r.u16()
            val vendorExtension = r.u32()
            val extensionVersion = r.u16()
            val extension = r.value(DATATYPE_STRING) as? String ?: ""
            val functional = r.u16()
            // Named arguments run in the order written, so these reads consume the reader in
            // dataset order. Reordering them would misalign every later field.
            SonyDeviceInfo(
                standardVersion = version,
                vendorExtensionId = vendorExtension,
                vendorExtensionVersion = extensionVersion,
                vendorExtensionDesc = extension,
                functionalMode = functional,
                operationsSupported = codeSet(r),
                eventsSupported = codeSet(r),
                devicePropertiesSupported = codeSet(r),
                captureFormats = codeSet(r),
                imageFormats = codeSet(r),
                manufacturer = r.value(DATATYPE_STRING) as? String ?: "",
                model = r.value(DATATYPE_STRING) as? String ?: "",
                deviceVersion = r.value(DATATYPE_STRING) as? String ?: "",
            )
        } catch (_: SonyPtpParseException) {
            null
        }
    }

    /**
     * Reads one uint16 array. A value that is not a List gives an empty set, elements other than
     * Long are dropped, and duplicate codes collapse.
     */
    @Throws(SonyPtpParseException::class)
    private fun codeSet(reader: SonyPtpReader): Set<Int> =
        (reader.value(DATATYPE_ARRAY_UINT16) as? List<*>)
            ?.mapNotNull { it as? Long }
            ?.map { it.toInt() }
            ?.toSet()
            ?: emptySet()
}
