package com.obrotia.app.sony

/**
 * One entry of Sony's 0x9209 property list. currentValue is null for strings, arrays and 128-bit
 * values; settableValues is the enumeration of values the camera accepts now (empty without one).
 */
data class SonyDeviceProperty(
    val code: Int,
    val currentValue: Long?,
    val writable: Boolean,
    val enabled: Boolean,
    val settableValues: Collection<Long>,
)
