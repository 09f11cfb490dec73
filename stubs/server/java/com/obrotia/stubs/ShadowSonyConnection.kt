// Stands in for the USB wire of android.hardware.usb.UsbDeviceConnection (native in Android) under
// Robolectric: claims, control requests and bulk/interrupt transfers on a connection to a
// StandInSonyCamera reach that camera; with no such camera plugged in they fail, as on a detached
// device. Register with @Config(shadows = [ShadowSonyConnection::class]).
package com.obrotia.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowSonyConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private fun camera() = StandInSonyCamera.camera(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean = camera() != null

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        camera()?.control(requestType, request) ?: -1

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val camera = camera() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) camera.write(buffer, offset, length)
        else camera.read(endpoint.address, buffer, offset, length, timeout)
    }
}
