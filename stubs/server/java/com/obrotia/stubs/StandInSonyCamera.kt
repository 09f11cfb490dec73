// Stands in for a Sony camera in PC Remote mode plugged into the phone over USB: the UsbDevice
// Android lists (vendor 0x054C, one still-image interface with bulk-in, bulk-out and interrupt-in
// endpoints), its granted permission in Robolectric's ShadowUsbManager, and the camera end of the
// PTP session that ShadowSonyConnection carries over those endpoints. shoot() takes a picture,
// which the camera then offers as its captured object until it has been fetched.
package com.obrotia.stubs

import android.content.Context
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Parcelable
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows

object StandInSonyCamera {
    const val BULK_IN = 0x81
    const val BULK_OUT = 0x02
    const val INTERRUPT_IN = 0x83
    private const val OK = 0x2001
    private const val UINT16 = 0x0004
    private const val CAPTURED_OBJECT = 0xFFFFC001.toInt()
    private const val OBJECT_IN_MEMORY = 0xD215
    private const val SAVE_DESTINATION = 0xD222
    // The app asks for 17 (PC+Camera) at D222; the camera starts at 16 and allows both.
    private val destinations = listOf(16, 17)

    private val cameras = ConcurrentHashMap<String, Camera>()

    internal fun camera(deviceName: String): Camera? = cameras[deviceName]

    /** Plugs in a camera in PC Remote mode. Returns the device id Android reports. */
    fun attach(context: Context, model: String = "ILCE-Stand-in"): String {
        val name = "/dev/bus/usb/002/%03d".format(cameras.size + 2)
        cameras[name] = Camera(model)
        // UsbEndpoint(address, attributes, maxPacketSize, interval): attributes 2 is bulk, 3 interrupt.
        val endpoints = arrayOf<Parcelable>(UsbEndpoint(BULK_IN, 2, 512, 0), UsbEndpoint(BULK_OUT, 2, 512, 0), UsbEndpoint(INTERRUPT_IN, 3, 64, 6))
        val manager = context.getSystemService(UsbManager::class.java)!!
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(StandInCamera.device(name, model, 0x054C, 0x0C34, endpoints), true)
        return name
    }

    /** Presses the shutter: the camera holds [jpeg] in memory until the host fetches it. */
    fun shoot(deviceName: String, jpeg: ByteArray) = cameras.getValue(deviceName).shoot(jpeg)

    internal fun detachAll() = cameras.clear()

    class Camera(private val model: String) {
        private val written = ByteArrayOutputStream()
        private val bulkIn = LinkedBlockingDeque<ByteArray>()
        private val events = LinkedBlockingDeque<ByteArray>()
        private val shots = ArrayDeque<Pair<String, ByteArray>>()
        private var taken = 0
        private var session = false
        private var connectStep = 0
        private var destination = destinations.first()
        // A command whose data phase is still to come: operation, transaction id, parameters.
        private var awaitingData: Triple<Int, Int, IntArray>? = null

        @Synchronized
        fun shoot(jpeg: ByteArray) {
            shots.addLast("DSC%05d.JPG".format(++taken) to jpeg.copyOf())
            events.addLast(container(4, 0x4002, 0, le32(CAPTURED_OBJECT)))
        }

        /** CLEAR_FEATURE(ENDPOINT_HALT) succeeds; other class requests stall, as none is needed here. */
        fun control(requestType: Int, request: Int): Int = if (requestType == 2 && request == 1) 0 else -1

        /** Bulk-out: whole containers are answered as soon as their last byte arrives. */
        @Synchronized
        fun write(buffer: ByteArray, offset: Int, length: Int): Int {
            written.write(buffer, offset, length)
            var bytes = written.toByteArray()
            while (bytes.size >= 12 && bytes.size >= le(bytes).int) {
                val size = le(bytes).int
                receive(le(bytes.copyOf(size)))
                bytes = bytes.copyOfRange(size, bytes.size)
            }
            written.reset()
            written.write(bytes)
            return length
        }

        /** Bulk-in or interrupt-in: one read never runs past the end of a container, as a short packet ends it on USB. */
        fun read(address: Int, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            val queue = if (address == INTERRUPT_IN) events else bulkIn
            val next = queue.pollFirst(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            val count = minOf(length, next.size)
            next.copyInto(buffer, offset, 0, count)
            if (count < next.size) queue.offerFirst(next.copyOfRange(count, next.size))
            return count
        }

        private fun receive(container: ByteBuffer) {
            container.int
            val type = container.short.toInt() and 0xFFFF
            val code = container.short.toInt() and 0xFFFF
            val transaction = container.int
            val payload = ByteArray(container.remaining()).also(container::get)
            val params = IntArray(payload.size / 4) { le(payload).getInt(it * 4) }
            val waiting = awaitingData
            awaitingData = null
            when {
                // SetDevicePropValue (0x9205) is answered once its data phase has come.
                type == 1 && code == 0x9205 -> awaitingData = Triple(code, transaction, params)
                type == 1 -> answer(code, transaction, params, null)
                type == 2 && waiting != null && waiting.first == code && waiting.second == transaction -> answer(code, transaction, waiting.third, payload)
                // A data phase without its command is refused: 0x2002 General Error.
                else -> respond(0x2002, transaction)
            }
        }

        private fun answer(operation: Int, transaction: Int, params: IntArray, data: ByteArray?) {
            val param = params.firstOrNull()
            var reply: ByteArray? = null
            val code = when {
                operation == 0x1002 -> if (session) 0x201E else OK.also { session = true; connectStep = 0 }
                // 0x2003 Session Not Open.
                !session -> 0x2003
                operation == 0x1003 -> OK.also { session = false }
                // Sony's connect steps 1, 2 and 3, in order.
                operation == 0x9201 -> if (param == connectStep + 1) OK.also { connectStep++ } else 0x2002
                // The protocol version this camera speaks, at least the one asked for.
                operation == 0x9202 -> OK.also { reply = le16(maxOf(param ?: 0, 300)) }
                operation == 0x1001 -> OK.also { reply = deviceInfo() }
                operation == 0x9209 -> OK.also { reply = properties() }
                // 0x200A DeviceProp Not Supported, 0x201C Invalid DeviceProp Value.
                operation == 0x9205 && param != SAVE_DESTINATION -> 0x200A
                operation == 0x9205 -> data?.takeIf { it.size == 2 }?.let { le(it).short.toInt() and 0xFFFF }
                    ?.takeIf(destinations::contains)?.let { destination = it; OK } ?: 0x201C
                // 0x2009 Invalid ObjectHandle: only the captured object is served, and only while one is held.
                (operation == 0x1008 || operation == 0x1009) && (param != CAPTURED_OBJECT || shots.isEmpty()) -> 0x2009
                operation == 0x1008 -> OK.also { reply = objectInfo(shots.first().first, shots.first().second.size) }
                operation == 0x1009 -> OK.also { reply = shots.removeFirst().second }
                // 0x2005 Operation Not Supported.
                else -> 0x2005
            }
            reply?.let { bulkIn.addLast(container(2, operation, transaction, it)) }
            respond(code, transaction)
        }

        private fun respond(code: Int, transaction: Int) {
            bulkIn.addLast(container(3, code, transaction, ByteArray(0)))
        }

        // PTP DeviceInfo: versions, extension, functional mode, five UINT16 code arrays, then
        // manufacturer, model, device version and serial number.
        private fun deviceInfo(): ByteArray = ByteArrayOutputStream().apply {
            write(le16(100)); write(le32(0x11)); write(le16(100)); write(string("")); write(le16(0))
            write(codes(0x1001, 0x1002, 0x1003, 0x1008, 0x1009, 0x9201, 0x9202, 0x9205, 0x9209))
            write(codes(0x4002)); write(codes(OBJECT_IN_MEMORY, SAVE_DESTINATION)); write(codes()); write(codes(0x3801))
            write(string("Sony Corporation")); write(string(model)); write(string("1.00")); write(string("00000001"))
        }.toByteArray()

        // 0x9209 data: a 64-bit count, then per property its code, data type, get/set, is-enabled,
        // factory and current values, and form (0 none, 2 enumeration of UINT16 count + values).
        // D215 holds 0x8000 plus the number of captured objects waiting.
        private fun properties(): ByteArray = ByteArrayOutputStream().apply {
            write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(2).array())
            write(le16(OBJECT_IN_MEMORY)); write(le16(UINT16)); write(0); write(1)
            write(le16(0x8000)); write(le16(0x8000 + shots.size)); write(0)
            write(le16(SAVE_DESTINATION)); write(le16(UINT16)); write(1); write(1)
            write(le16(destinations.first())); write(le16(destination)); write(2)
            write(le16(destinations.size)); destinations.forEach { write(le16(it)) }
        }.toByteArray()

        // PTP ObjectInfo: storage, format (0x3801 EXIF/JPEG), protection, compressed size at 8; the
        // thumbnail, image and association fields (unset here) up to the filename at 52; then
        // capture and modification dates and keywords.
        private fun objectInfo(name: String, size: Int): ByteArray = ByteArrayOutputStream().apply {
            write(le32(0x00010001)); write(le16(0x3801)); write(le16(0)); write(le32(size)); write(ByteArray(40))
            write(string(name)); write(string("")); write(string("")); write(string(""))
        }.toByteArray()
    }

    private fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    private fun le16(value: Int): ByteArray = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array()

    private fun le32(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    // PTP string: UTF-16 unit count including the closing NUL (0 when empty), then the units.
    private fun string(text: String): ByteArray =
        if (text.isEmpty()) byteArrayOf(0) else byteArrayOf((text.length + 1).toByte()) + "$text\u0000".toByteArray(Charsets.UTF_16LE)

    private fun codes(vararg codes: Int): ByteArray = le32(codes.size) + codes.fold(ByteArray(0)) { all, code -> all + le16(code) }

    // Length, type (2 data, 3 response, 4 event), code, transaction id, then the payload.
    private fun container(type: Int, code: Int, transaction: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12 + payload.size).putShort(type.toShort()).putShort(code.toShort()).putInt(transaction).put(payload).array()
}
