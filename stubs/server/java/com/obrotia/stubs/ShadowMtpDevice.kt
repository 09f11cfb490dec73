// Stands in for the camera end of android.mtp.MtpDevice (the MTP session over USB, native in
// Android) under Robolectric: it answers from the card of the StandInCamera plugged in as that
// UsbDevice. Register with @Config(shadows = [ShadowMtpDevice::class]).
package com.obrotia.stubs

import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpDevice
import android.mtp.MtpDeviceInfo
import android.mtp.MtpEvent
import android.mtp.MtpObjectInfo
import android.mtp.MtpStorageInfo
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(MtpDevice::class)
class ShadowMtpDevice {
    @RealObject
    private lateinit var real: MtpDevice

    @Volatile
    private var card: StandInCamera.Card? = null

    @Implementation
    protected fun open(connection: UsbDeviceConnection): Boolean {
        card = StandInCamera.card(real.deviceName)
        return card != null
    }

    @Implementation
    protected fun close() {
        card = null
    }

    @Implementation
    protected fun getDeviceInfo(): MtpDeviceInfo? = card?.let {
        ReflectionHelpers.callConstructor(MtpDeviceInfo::class.java).apply {
            ReflectionHelpers.setField(this, "mManufacturer", "Stand-in")
            ReflectionHelpers.setField(this, "mModel", it.model)
            ReflectionHelpers.setField(this, "mVersion", "1.00")
            ReflectionHelpers.setField(this, "mSerialNumber", it.serial)
        }
    }

    @Implementation
    protected fun getStorageIds(): IntArray? = card?.let { intArrayOf(StandInCamera.STORAGE_ID) }

    @Implementation
    protected fun getStorageInfo(storageId: Int): MtpStorageInfo? {
        if (card == null || storageId != StandInCamera.STORAGE_ID) return null
        return ReflectionHelpers.callConstructor(MtpStorageInfo::class.java).apply {
            ReflectionHelpers.setField(this, "mStorageId", storageId)
            ReflectionHelpers.setField(this, "mDescription", "SD Card")
        }
    }

    /** Parent 0 lists every object of the storage, 0xFFFFFFFF its root; format 0 means any format. */
    @Implementation
    protected fun getObjectHandles(storageId: Int, format: Int, objectHandle: Int): IntArray? {
        val files = card?.files ?: return null
        if (storageId != StandInCamera.STORAGE_ID && storageId != -1) return null
        if (objectHandle != 0 && objectHandle != -1) return IntArray(0)
        return files.filter { format == 0 || it.format == format }.map { it.handle }.toIntArray()
    }

    @Implementation
    protected fun getObjectInfo(objectHandle: Int): MtpObjectInfo? {
        val file = file(objectHandle) ?: return null
        return MtpObjectInfo.Builder()
            .setObjectHandle(file.handle)
            .setStorageId(StandInCamera.STORAGE_ID)
            .setFormat(file.format)
            .setName(file.name)
            .setCompressedSize(file.bytes.size.toLong())
            .setDateCreated(file.created)
            .setDateModified(file.created)
            .build()
    }

    @Implementation
    protected fun getThumbnail(objectHandle: Int): ByteArray? = file(objectHandle)?.bytes?.copyOf()

    @Implementation
    protected fun importFile(objectHandle: Int, descriptor: ParcelFileDescriptor): Boolean {
        val file = file(objectHandle) ?: return false
        // Like the native copy, this writes through the descriptor and leaves it open.
        FileOutputStream(descriptor.fileDescriptor).apply {
            write(file.bytes)
            flush()
        }
        return true
    }

    /** This camera sends no events: a read waits until it is cancelled, as on a quiet device. */
    @Implementation
    protected fun readEvent(signal: CancellationSignal?): MtpEvent {
        while (card != null && signal?.isCanceled != true) Thread.sleep(20)
        throw OperationCanceledException()
    }

    private fun file(handle: Int) = card?.files?.firstOrNull { it.handle == handle }
}
