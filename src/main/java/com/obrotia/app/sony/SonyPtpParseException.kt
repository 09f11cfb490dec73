/*
 * Caught by SonyPtpDeviceInfo.parse, which then returns null.
 */
package com.obrotia.app.sony

class SonyPtpParseException(message: String) : Exception(message)
