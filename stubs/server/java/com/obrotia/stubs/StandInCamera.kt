// Stands in for a USB camera in MTP mode plugged into the phone: the UsbDevice Android lists (one
// still-image interface, class 6/1/1), its granted permission in Robolectric's ShadowUsbManager,
// and the card content (one storage of files) that ShadowMtpDevice serves over "MTP".
package com.obrotia.stubs

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.os.Parcelable
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

object StandInCamera {
    const val STORAGE_ID = 0x00010001

    class File(val handle: Int, val name: String, val format: Int, val bytes: ByteArray, val created: Long)

    class Card(val model: String, val serial: String, val files: List<File>)

    private val cards = ConcurrentHashMap<String, Card>()

    internal fun card(deviceName: String): Card? = cards[deviceName]

    /**
     * Plugs in a camera whose card holds the given files (name to bytes); names ending in .jpg are
     * EXIF/JPEG objects, the rest undefined (e.g. RAW). Returns the device id Android reports.
     */
    fun attach(context: Context, files: List<Pair<String, ByteArray>>, model: String = "Alpha Test"): String {
        val name = "/dev/bus/usb/001/%03d".format(cards.size + 2)
        val now = System.currentTimeMillis()
        cards[name] = Card(model, "SN$name".filter(Char::isLetterOrDigit), files.mapIndexed { index, (file, bytes) ->
            val jpeg = file.endsWith(".jpg", true)
            File(index + 1, file, if (jpeg) MtpConstants.FORMAT_EXIF_JPEG else MtpConstants.FORMAT_UNDEFINED, bytes, now - index * 1_000L)
        })
        val manager = context.getSystemService(UsbManager::class.java)!!
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device(name, model), true)
        return name
    }

    fun detachAll(context: Context) {
        val manager = context.getSystemService(UsbManager::class.java)!!
        manager.deviceList.values.toList().forEach { Shadows.shadowOf(manager).removeUsbDevice(it) }
        cards.clear()
        StandInSonyCamera.detachAll()
    }

    // UsbDevice, UsbConfiguration and UsbInterface only have hidden constructors.
    internal fun device(name: String, model: String, vendor: Int = 0x04B0, product: Int = 0x0441, endpoints: Array<Parcelable> = arrayOf()): UsbDevice {
        val still = ReflectionHelpers.callConstructor(
            UsbInterface::class.java, int(0), int(0), from(String::class.java, "PTP"), int(6), int(1), int(1),
        )
        ReflectionHelpers.callInstanceMethod<Unit>(still, "setEndpoints", from(Array<Parcelable>::class.java, endpoints))
        val configuration = ReflectionHelpers.callConstructor(
            UsbConfiguration::class.java, int(1), from(String::class.java, "camera"), int(0x80), int(250),
        )
        ReflectionHelpers.callInstanceMethod<Unit>(configuration, "setInterfaces", from(Array<Parcelable>::class.java, arrayOf<Parcelable>(still)))
        // The serial number reader answers no serial, as for an app without access to it.
        @Suppress("UNCHECKED_CAST")
        val readerType = Class.forName("android.hardware.usb.IUsbSerialReader") as Class<Any>
        val serialReader = Proxy.newProxyInstance(readerType.classLoader, arrayOf(readerType)) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> "StandInSerialReader"
                else -> null
            }
        }
        val off = from(java.lang.Boolean.TYPE, false)
        return ReflectionHelpers.callConstructor(
            UsbDevice::class.java,
            from(String::class.java, name), int(vendor), int(product), int(0), int(0), int(0),
            from(String::class.java, "Stand-in"), from(String::class.java, model), from(String::class.java, "1.00"),
            from(Array<UsbConfiguration>::class.java, arrayOf(configuration)), from(readerType, serialReader),
            off, off, off, off, off,
        )
    }

    private fun int(value: Int) = from(Integer.TYPE, value)
}
