/*
 * Classifies a device from its USB interface triples, then maps that class plus vendor and product
 * ids to a receive mode. It also picks which object handle list to use. suggestedReceiveMode
 * reuses mode, so changing a mode string affects both methods.
 */
package com.obrotia.app

import android.hardware.usb.UsbConstants

/** Decision helpers for USB camera compatibility. */
object UsbCameraCompatibility {
    data class Interface(
        val interfaceClass: Int,
        val subclass: Int,
        val protocol: Int,
    )

    /**
     * The tests run in order, so a device exposing both a still-image interface (subclass 1,
     * protocol 1) and a mass-storage interface is reported as mtp-ptp.
     */
    fun mode(interfaces: List<Interface>): String = when {
        interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE && it.subclass == 1 && it.protocol == 1 } -> "mtp-ptp"
        interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE } -> "storage"
        interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC } -> "vendor"
        else -> "unknown"
    }

    /**
     * Storage is checked before the id test. One vendor and product pair with an mtp-ptp interface
     * maps to pc-remote, while vendor and unknown both become unsupported.
     */
    fun suggestedReceiveMode(vendorId: Int, productId: Int, interfaces: List<Interface>): String = when {
        mode(interfaces) == "storage" -> "storage"
        vendorId == 0x054c && productId == 0x0c34 &&
            mode(interfaces) == "mtp-ptp" -> "pc-remote"
        mode(interfaces) == "mtp-ptp" -> "mtp"
        else -> "unsupported"
    }

    /** Uses the complete handle list when it is non-empty, otherwise prefers the JPEG-filtered list. */
    fun handles(allObjects: () -> IntArray?, jpegObjects: () -> IntArray?): IntArray? {
        // jpegObjects runs only when this list is null or empty. If it also returns null, the
        // empty or null complete list is returned, with duplicates removed and first-occurrence
        // order kept.
        val complete = allObjects()
        if (complete != null && complete.isNotEmpty()) return complete.distinct().toIntArray()
        return (jpegObjects() ?: complete)?.distinct()?.toIntArray()
    }
}
