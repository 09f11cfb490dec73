/*
 * Runs a PTP session with a Sony camera over Android USB host APIs and pulls captured images into
 * files. open() finds the still-image interface and its endpoints, claims the interface and builds
 * the transport. authenticate() opens the session, reconnecting once if the camera stays silent,
 * then runs a fixed 0x9201/0x9202 exchange and reads DeviceInfo. prepareBodyReceive() checks and
 * sets camera properties, pollCapturedFile() is then called repeatedly, and close() ends the
 * session. Every operation goes through execute(), which writes containers and reads replies
 * through the lazily built input readers; these share the connection, the timeouts, the tainted
 * flag and the transaction counter, while an optional thread only logs interrupt events.
 */
package com.obrotia.app.sony

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Request type for a standard, host-to-device USB control request whose recipient is an endpoint.
 */
private const val USB_RECIPIENT_ENDPOINT = 2

// Standard CLEAR_FEATURE(ENDPOINT_HALT) control request addressed to the endpoint.
internal fun clearEndpointHalt(
    connection: UsbDeviceConnection,
    endpoint: UsbEndpoint,
    trace: (String) -> Unit,
) {
    // controlTransfer returns the transferred length, or a negative value on failure; the result
    // is only logged, so callers continue either way.
    val result = connection.controlTransfer(
        USB_RECIPIENT_ENDPOINT,
        1,
        0,
        endpoint.address,
        null,
        0,
        1_000,
    )
    trace("USB clear-halt endpoint=${endpoint.address.hex()} result=$result")
}

/**
 * Packs each value as four little-endian bytes, e.g. intArrayOf(1) gives 01 00 00 00; an empty
 * array gives an empty payload.
 */
internal fun IntArray.toPayload(): ByteArray =
    ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN).also { output ->
        for (value in this) output.putInt(value)
    }.array()

/**
 * Keeps only the low 16 bits, e.g. 17 becomes 11 00.
 */
internal fun Int.le16(): ByteArray = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
    .putShort(toShort())
    .array()

private fun Int.le32(): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    .putInt(this)
    .array()

/**
 * Masking turns the signed short into 0..65535, so bytes FF FF read as 65535, not -1;
 * ByteBuffer.wrap throws when fewer than two bytes remain at offset.
 */
internal fun ByteArray.u16(offset: Int): Int = ByteBuffer.wrap(this, offset, 2)
    .order(ByteOrder.LITTLE_ENDIAN)
    .short
    .toInt() and 0xFFFF

/**
 * Returned as a Long so values above 0x7FFFFFFF stay positive, e.g. FF FF FF FF reads as
 * 4294967295.
 */
internal fun ByteArray.u32(offset: Int): Long = ByteBuffer.wrap(this, offset, 4)
    .order(ByteOrder.LITTLE_ENDIAN)
    .int
    .toLong() and 0xFFFF_FFFFL

/**
 * Pads to at least four hex digits and prints wider or negative values in full, e.g. 5 gives
 * 0x0005.
 */
internal fun Int.hex(): String = "0x%04X".format(this)

/**
 * Always at least eight digits, e.g. the captured-image handle prints as 0xFFFFC001.
 */
internal fun Int.hex32(): String = "0x%08X".format(this)

/**
 * Built only through open(), which has already claimed the interface and cleared both bulk
 * endpoint halts; connection is a var because recoverSilentSession() replaces it.
 */
internal class SonyPtpTransport private constructor(
    private var connection: UsbDeviceConnection,
    private val manager: UsbManager,
    private val device: UsbDevice,
    private val usbInterface: UsbInterface,
    private val bulkIn: UsbEndpoint,
    private val bulkOut: UsbEndpoint,
    private val interruptIn: UsbEndpoint?,
    private val trace: (String) -> Unit
) {
    // Filename from the last object info read by pollCapturedFile(); empty when it could not be
    // read.
    var captureName: String = ""
        private set

    // Null until authenticate() receives DeviceInfo data, and stays null when the camera sends
    // none.
    var deviceInfo: SonyDeviceInfo? = null
        private set

    // Checked by ensureActive(), the startup hooks and the event thread; once it returns false,
    // in-flight I/O throws "USB session stopped", except while close() runs.
    var keepRunning: () -> Boolean = { true }

    // Each operation except 0x1002 takes the next value; recovery resets it, so the first
    // operation after a reopen uses 1.
    private val transaction = AtomicInteger(0)
    // True only after startup succeeded; close() sends 0x1003 only then.
    private var sessionOpen = false
    // Stop flag and thread of the interrupt reader, or null when none runs.
    private var eventReader: Pair<AtomicBoolean, Thread>? = null
    // Per-transfer timeout in ms; execute() sets it for each operation, and both the bulk-OUT loop
    // and the bulk-IN lambda read it.
    private var ioTimeout = 5000
    // Absolute elapsedRealtime() in ms after which ensureActive() fails the current transaction.
    private var transactionDeadline = 0L
    // Set on any read or write failure, on a stop and on a timeout. close() then skips 0x1003, and
    // during startup tainted with zero received bytes counts as a silent failure.
    private var tainted = false
    private var closing = false
    // Counters used for logging and for the silent-failure test; neither is reset on recovery.
    private var bulkReads = 0
    private var receivedBytes = 0L
    // 16 KiB host read size passed to both input layers.
    private val hostReadSize = 16 * 1024
    // Built on first use. Its read lambda looks up the connection field on every call, so reads
    // follow whatever connection recovery installs, and ensureActive() lets a read abort on a stop
    // or the deadline.
    private val inputReader by lazy {
        SonyBulkInput(
            bulkIn.maxPacketSize,
            { buffer ->
                val started = SystemClock.elapsedRealtime()
                val received = connection.bulkTransfer(
                    bulkIn,
                    buffer,
                    buffer.size,
                    ioTimeout
                )
                bulkReads++
                if (received > 0) receivedBytes += received
                // Logs reads 1 to 12, every failed read and every 128th read (128, 256, ...), so
                // long image transfers do not flood the trace.
                if (bulkReads <= 12 || received < 0 || bulkReads % 128 == 0) {
                    trace(
                        "USB bulk-IN requested=${buffer.size} received=$received " +
                            "elapsedMs=${SystemClock.elapsedRealtime() - started} " +
                            "totalBytes=$receivedBytes"
                    )
                }
                received
            },
            { ensureActive() },
            hostReadSize
        )
    }
    // Container parser over the same input reader; both lazies live as long as the transport and
    // are not rebuilt on recovery.
    private val packetReader by lazy { SonyPtpInput(inputReader, trace, hostReadSize) }

    fun authenticate() {
        // Started before the session so that events raised during startup are already logged.
        startEvents()
        trace("Sony startup: synchronous OpenSession with one fresh USB connection recovery")

        // Tries openSession. If it throws SonyPtpException while tainted and no byte was ever
        // received, runs recoverSilentSession and retries once; the hook throws as soon as
        // keepRunning() turns false.
        SonySessionStartup.open(
            ::openSession,
            ::recoverSilentSession,
            { if (!keepRunning()) throw SonyPtpException("USB session stopped") },
            { tainted && receivedBytes == 0L }
        )
        // Set only after the session opened, so a failed startup makes close() skip 0x1003.
        sessionOpen = true
        // Operation 0x9201 is sent with first parameter 1, then 2, then 3 around the 0x9202 query;
        // each must answer OK or execute() throws, and the returned data is discarded.
        execute(
            0x9201,
            intArrayOf(1, 0, 0),
            expectsData = true
        )
        execute(
            0x9201,
            intArrayOf(2, 0, 0),
            expectsData = true
        )
        // Up to six 0x9202 queries. A busy reply or empty data sleeps 150 ms and tries again, so
        // at most 900 ms is spent sleeping, and the first non-empty payload wins.
        val info = (0 until 6).firstNotNullOfOrNull {
            execute(
                0x9202,
                intArrayOf(200),
                expectsData = true,
                allowBusy = true
            ).data?.takeIf(ByteArray::isNotEmpty) ?: run {
                SystemClock.sleep(150)
                null
            }
        } ?: throw SonyPtpException(
            "Sony PTP authentication did not return protocol information."
        )
        // The first 16-bit value must be at least 200: a reply starting C8 00 passes, and one
        // starting 64 00 (100) fails; replies shorter than two bytes also fail.
        if (info.size < 2 || info.u16(0) < 200) {
            throw SonyPtpException(
                "The Sony camera reported an unsupported PTP protocol version."
            )
        }
        execute(
            0x9201,
            intArrayOf(3, 0, 0),
            expectsData = true
        )
        // Busy and 0x2005 replies are accepted as well; when no data phase arrives, data is null
        // and deviceInfo stays null instead of failing.
        deviceInfo = execute(
            0x1001,
            expectsData = true,
            allowBusy = true,
            acceptedResponses = setOf(
                RESPONSE_OK,
                0x2005
            )
        ).data?.let(SonyPtpDeviceInfo::parse)
        deviceInfo?.also {
            trace("Sony DeviceInfo model=${it.model} version=${it.deviceVersion} operations=${it.operationsSupported.size} properties=${it.devicePropertiesSupported.size} events=${it.eventsSupported.size}")
        } ?: trace("Sony camera did not return DeviceInfo; capabilities will be reported as unknown")
    }

    internal fun openSession() {
        // Session id 1. execute() sends 0x1002 with transaction id 0 and a 3 s transfer timeout,
        // and accepts a 0x201E reply, so an already open session is used as it is.
        if (execute(
                0x1002,
                intArrayOf(1),
                acceptedResponses = setOf(
                    RESPONSE_OK,
                    0x201E
                )
            ).responseCode == 0x201E
        ) {
            trace("Sony existing PTP session accepted")
        }
    }

    // Diagnostic only: a class-specific IN request (0xA1) on the interface reads up to 64 bytes.
    // An exception counts as length -1, and SonyPtpCodec decodes the code from the bytes actually
    // returned.
    private fun traceDeviceStatus(step: String) {
        val data = ByteArray(64)
        val length = runCatching {
            connection.controlTransfer(
                0xA1,
                0x67,
                0,
                usbInterface.id,
                data,
                data.size,
                1_000
            )
        }.getOrDefault(-1)
        val code = SonyPtpCodec.deviceStatus(data, length)
        trace(
            "Sony GetDeviceStatus $step bytes=$length " +
                "code=${code?.hex() ?: "unavailable"}"
        )
    }

    // Resets the camera with class request 0x66, clears both bulk halts and drains stale input,
    // then closes and reopens the USB connection. Returns false on a stop, a failed reset or a
    // failed reopen, and SonySessionStartup then rethrows the original error.
    internal fun recoverSilentSession(): Boolean {
        if (!keepRunning()) return false
        traceDeviceStatus("after unanswered OpenSession")
        val reset = runCatching {
            connection.controlTransfer(0x21, 0x66, 0, usbInterface.id, null, 0, 2_000)
        }.getOrDefault(-1)
        trace("Sony PTP session recovery DeviceReset result=$reset")
        if (reset < 0 || !keepRunning()) return false
        SystemClock.sleep(200)
        clearEndpointHalt(connection, bulkIn, trace)
        clearEndpointHalt(connection, bulkOut, trace)
        // Reads with a 512-byte buffer and a 150 ms timeout until a read returns nothing; if six
        // reads in a row all return data, it throws instead.
        val drained = SonyStartupDrain.run(
            512,
            {
                if (!keepRunning()) throw SonyPtpException("USB session stopped")
            },
            { buffer ->
                connection.bulkTransfer(bulkIn, buffer, buffer.size, 150)
            }
        )
        trace("Sony PTP recovery drained=$drained bytes")
        SystemClock.sleep(500)
        if (!keepRunning()) return false

        // The event thread holds the old connection in a local, so it is stopped before that
        // connection is closed.
        stopEvents()
        runCatching { connection.releaseInterface(usbInterface) }
        runCatching { connection.close() }
        // If reopening fails, the old connection is already closed and false is returned.
        val reopened = manager.openDevice(device) ?: return false
        if (!reopened.claimInterface(usbInterface, true)) {
            reopened.close()
            return false
        }
        // The bulk-IN lambda and writeContainer both read this field on every call, so they switch
        // to the new handle.
        connection = reopened
        trace(
            "Sony PTP recovery opened a new UsbDeviceConnection and claimed " +
                "interface=${usbInterface.id}"
        )
        clearEndpointHalt(connection, bulkIn, trace)
        clearEndpointHalt(connection, bulkOut, trace)
        // Resets the shared input reader, the transaction counter (the next operation uses tx 1)
        // and tainted before the retry.
        inputReader.clear()
        transaction.set(0)
        tainted = false
        // Restarts interrupt logging on the new connection.
        startEvents()
        return true
    }

    // A busy reply is allowed and carries no data, so this returns an empty list rather than
    // throwing.
    private fun readDeviceProperties(): List<SonyDeviceProperty> =
        execute(
            0x9209,
            expectsData = true,
            allowBusy = true
        ).data?.let(SonyPtpProperties::parseAll).orEmpty()

    // Requires D215 to exist. Makes D222 hold 17 when possible and confirms it by reading it back,
    // and zeroes D25A when it is set, writable and enabled. Throws a user-facing message when D215
    // is missing or D222 cannot be set.
    fun prepareBodyReceive() {
        val all = readDeviceProperties()
        trace("Sony property count=${all.size}; D215=${SonyPtpProperties.scalar(all, PROPERTY_OBJECT_IN_MEMORY)}")
        // An empty list from a busy reply also ends up here.
        SonyPtpProperties.find(all, PROPERTY_OBJECT_IN_MEMORY)
            ?: throw SonyPtpException(
                "Sony PC Remote queue unavailable; select USB Connection = PC Remote"
            )
        val destination = SonyPtpProperties.find(all, 0xD222)
        trace("Sony save destination D222=${destination?.currentValue}")
        // Example: a current value of 1, writable, enabled, with settable values [1, 17], gets
        // written. An empty settable list is taken as allowing 17.
        if (destination != null && destination.currentValue != 17L) {
            val supports = destination.writable &&
                destination.enabled &&
                (destination.settableValues.isEmpty() ||
                    destination.settableValues.contains(17L))
            if (!supports) throw SonyPtpException(
                "ตั้ง PC Remote Settings → Still Img. Save Dest. = PC+Camera แล้วเชื่อมใหม่"
            )
            // Operation 0x9205 takes the property code as its parameter and sends the value as a
            // two-byte little-endian data phase.
            execute(
                0x9205,
                intArrayOf(0xD222),
                17.le16()
            )
            // A fresh read confirms the camera took the value; any value other than 17 throws.
            val confirmed = SonyPtpProperties.scalar(
                readDeviceProperties(),
                0xD222
            )
            if (confirmed != 17L) {
                throw SonyPtpException("กล้องยังไม่ยืนยัน PC+Camera; ตรวจ PC Remote Settings")
            }
        }
        val halfShutter =
            SonyPtpProperties.find(all, 0xD25A)
        if (halfShutter != null &&
            halfShutter.currentValue != 0L &&
            halfShutter.writable &&
            halfShutter.enabled
        ) {
            // Same write operation, but this property's value is sent as a single zero byte.
            execute(
                0x9205,
                intArrayOf(0xD25A),
                byteArrayOf(0)
            )
        }
        trace("Sony body shutter receive ready; polling D215; no shutter/reset/delete commands")
    }

    // Returns null when nothing is queued or the camera answers invalid handle or busy; otherwise
    // returns the downloaded .part file. A bad size, too little free space or a length mismatch
    // throws.
    fun pollCapturedFile(directory: File): File? {
        val queued = SonyPtpProperties.scalar(
            readDeviceProperties(),
            PROPERTY_OBJECT_IN_MEMORY
        )
        // Example: D215 = 0x8001 means an image is waiting, and 0x0000 returns null.
        if (!SonyReceiveRules.hasQueuedImage(queued)) return null
        trace("Sony captured-object ready D215=${"0x%04X".format(queued)}")
        // Object info for the fixed handle 0xFFFFC001; invalid-handle and busy replies are
        // returned instead of throwing.
        val info = execute(
            0x1008,
            intArrayOf(HANDLE_CAPTURED_IMAGE),
            expectsData = true,
            acceptedResponses = setOf(
                RESPONSE_OK,
                RESPONSE_INVALID_HANDLE,
                RESPONSE_DEVICE_BUSY
            )
        )
        if (info.responseCode != RESPONSE_OK) return null
        // The size sits at byte 8 as an unsigned 32-bit value; info shorter than 12 bytes gives 0,
        // which the range check rejects.
        val declaredSize = info.data?.takeIf { it.size >= 12 }?.u32(8) ?: 0L
        // Accepts 1 to 134217716 bytes, so the payload plus a 12-byte container header fits within
        // MAX_CONTAINER_BYTES.
        if (declaredSize !in 1 until (MAX_CONTAINER_BYTES - 11).toLong()) {
            throw SonyPtpException("Sony image size unsupported: $declaredSize bytes; select JPEG")
        }
        // Keeps a 64 MiB margin: a 10,000,000-byte image needs 67,108,864 + 10,000,000 bytes free.
        if (directory.usableSpace < 64 * 1024 * 1024 + declaredSize) {
            throw SonyPtpException("พื้นที่มือถือไม่พอรับภาพ $declaredSize bytes")
        }
        // info.data is non-null here because the size check needed it; any parse failure or
        // non-string value leaves the name empty.
        captureName = runCatching {
            SonyPtpReader(info.data!!, 52).value(0xFFFF) as? String
        }.getOrNull() ?: ""
        trace("captured object filename=$captureName declaredBytes=$declaredSize")
        // A random name gives each attempt its own file, and every failure path deletes it.
        val partial = File(directory, "sony-${UUID.randomUUID()}.part")
        return try {
            // The object streams into the file through dataSink; sync() forces it to storage
            // before the stream closes and the length is checked.
            val receive = FileOutputStream(partial).use { stream ->
                execute(
                    0x1009,
                    intArrayOf(HANDLE_CAPTURED_IMAGE),
                    expectsData = true,
                    acceptedResponses = setOf(
                        RESPONSE_OK,
                        RESPONSE_INVALID_HANDLE,
                        RESPONSE_DEVICE_BUSY
                    ),
                    dataSink = stream
                ).also { stream.fd.sync() }
            }
            if (receive.responseCode != RESPONSE_OK) {
                partial.delete(); null
            } else {
                // A file that is too short or too long throws, and the catch below deletes it.
                if (partial.length() != declaredSize) {
                    throw SonyPtpException(
                        "Sony image transfer incomplete: expected $declaredSize received ${partial.length()}"
                    )
                }
                trace("Sony GetObject imported bytes=${partial.length()}")
                partial
            }
        } catch (error: Exception) {
            partial.delete(); throw error
        }
    }

    // closing makes ensureActive() ignore keepRunning() so 0x1003 can still be sent within its 2 s
    // deadline. A failure there is swallowed and the USB teardown always runs; a second call skips
    // 0x1003.
    fun close() {
        closing = true
        if (sessionOpen && !tainted) runCatching {
            execute(0x1003, intArrayOf(1))
        }
        sessionOpen = false
        stopEvents()
        runCatching { connection.releaseInterface(usbInterface) }
        runCatching { connection.close() }
    }

    // Runs one PTP transaction: sets timeouts, writes the command and the optional data container,
    // then reads containers until the response with the same transaction id arrives. Responses
    // outside acceptedResponses throw, a busy reply counts as accepted only with allowBusy, and
    // data is returned only when expectsData is set.
    private fun execute(
        operation: Int,
        params: IntArray = IntArray(0),
        outgoingData: ByteArray? = null,
        expectsData: Boolean = false,
        allowBusy: Boolean = false,
        acceptedResponses: Set<Int> = setOf(RESPONSE_OK),
        dataSink: OutputStream? = null
    ): PtpResult {
        // Per-transfer timeout: 3 s for 0x1002, 10 s for 0x1009, 5 s for everything else.
        ioTimeout = when (operation) {
            0x1002 -> 3_000
            0x1009 -> 10_000
            else -> 5_000
        }
        // Budget for the whole transaction, writes included: 2 s for 0x1003, 60 s otherwise.
        transactionDeadline = SystemClock.elapsedRealtime() +
            if (operation == 0x1003) 2_000 else 60_000
        // 0x1002 always uses id 0 and leaves the counter untouched.
        val tx = if (operation == 0x1002) 0 else transaction.incrementAndGet()
        trace("PTP send op=${operation.hex()} tx=$tx params=${params.joinToString { it.hex32() }}")
        writeContainer(CONTAINER_COMMAND, operation, tx, params.toPayload())
        outgoingData?.let { writeContainer(CONTAINER_DATA, operation, tx, it) }
        var responseData: ByteArray? = null
        var containerReads = 0
        while (true) {
            ensureActive()
            // Counts every container read, including skipped ones, so the 33rd read throws.
            if (++containerReads > 32) throw SonyPtpException("Too many unrelated PTP packets")
            val container = try {
                packetReader.read(dataSink, tx, operation)
            } catch (error: Exception) {
                // Any read failure taints the session. A failed 0x1009 into a sink also sends a
                // cancel request, and the wrapping exception keeps the inner retryable flag.
                tainted = true
                if (operation == 0x1009 && dataSink != null) {
                    cancelImageTransfer(tx)
                }
                throw SonyPtpException(
                    "PTP op ${operation.hex()} tx=$tx failed while reading: ${error.message}",
                    retryable = (error as? SonyPtpException)?.retryable ?: false
                )
            }
            // Containers from other transactions are skipped but still count toward the limit.
            if (container.transactionId != tx) continue
            // Types other than data and response are ignored and reading continues; a later data
            // container replaces an earlier one.
            when (container.type) {
                CONTAINER_DATA -> responseData = container.payload
                CONTAINER_RESPONSE -> {
                    val busyAccepted = allowBusy &&
                        container.code == RESPONSE_DEVICE_BUSY
                    if (container.code !in acceptedResponses && !busyAccepted) {
                        // Only these rejections are marked retryable.
                        val retryable = container.code in setOf(
                            RESPONSE_DEVICE_BUSY,
                            0x200F,
                            RESPONSE_INVALID_HANDLE
                        )
                        trace("PTP rejected op=${operation.hex()} tx=$tx code=${container.code.hex()} bytes=${responseData?.size ?: 0}")
                        throw SonyPtpException(
                            "Sony PTP ${operation.hex()} failed with ${container.code.hex()}.",
                            retryable = retryable
                        )
                    }
                    trace("PTP response op=${operation.hex()} tx=$tx code=${container.code.hex()} bytes=${responseData?.size ?: 0}")
                    // Data is dropped unless expectsData is set, even when a data phase arrived.
                    return PtpResult(
                        if (expectsData) responseData else null,
                        container.code
                    )
                }
            }
        }
    }

    // The stop check is skipped while closing, but the deadline check always applies; both taint
    // the session before throwing.
    private fun ensureActive() {
        if (!closing && !keepRunning()) {
            tainted = true
            throw SonyPtpException("USB session stopped")
        }
        if (SystemClock.elapsedRealtime() > transactionDeadline) {
            tainted = true
            throw SonyPtpException("Sony PTP transaction timed out")
        }
    }

    // Writes the built container in as many bulk-OUT calls as needed, advancing offset by each
    // partial write. A write of zero or fewer bytes taints the session and throws, and 0x1002
    // containers are also dumped byte by byte.
    private fun writeContainer(type: Int, code: Int, tx: Int, payload: ByteArray) {
        val bytes = SonyPtpCodec.buildContainer(type, code, tx, payload)
        if (code == 0x1002) {
            trace("OpenSession USB bytes=${bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xff) }}")
        }
        var offset = 0
        while (offset < bytes.size) {
            ensureActive()
            val wrote = connection.bulkTransfer(
                bulkOut,
                bytes,
                offset,
                bytes.size - offset,
                ioTimeout
            )
            trace("USB bulk-OUT op=${code.hex()} requested=${bytes.size - offset} written=$wrote")
            if (wrote <= 0) {
                tainted = true
                throw SonyPtpException("USB write to Sony camera failed.")
            }
            offset += wrote
        }
    }

    // Class request 0x64 carrying SonyPtpCodec's payload for the transaction id; any failure is
    // only logged.
    private fun cancelImageTransfer(id: Int) {
        val payload = SonyPtpCodec.cancelPayload(id)
        val result = runCatching {
            connection.controlTransfer(
                0x21,
                0x64,
                0,
                usbInterface.id,
                payload,
                payload.size,
                1_000
            )
        }.getOrDefault(-1)
        trace("PTP CancelTransaction tx=$id result=$result")
    }

    // Does nothing without an interrupt endpoint. The thread polls with 500 ms reads and hands the
    // bytes to SonyPtpEvents, whose callback only logs; it ends when its flag or keepRunning()
    // turns false.
    private fun startEvents() {
        val endpoint = interruptIn ?: return
        // Captured so the thread keeps its own handle even after recovery replaces the field.
        val localConnection = connection
        val running = AtomicBoolean(true)
        val reader = Thread({
            val parser = SonyPtpEvents { event ->
                trace(
                    "Sony interrupt event code=${event.code.hex()} tx=${event.transactionId} " +
                        "params=${event.parameters.joinToString { it.hex32() }}"
                )
            }
            // At least 64 bytes, e.g. a max packet size of 8 still gets a 64-byte buffer.
            val buffer = ByteArray(endpoint.maxPacketSize.coerceAtLeast(64))
            trace("Sony interrupt reader started endpoint=${endpoint.address.hex()}")
            try {
                while (running.get() && keepRunning()) {
                    val count = localConnection.bulkTransfer(
                        endpoint,
                        buffer,
                        buffer.size,
                        500
                    )
                    // A read that returns after stopEvents() is not parsed.
                    if (!running.get()) break
                    if (count > 0) parser.accept(buffer, count)
                    // Timeouts and errors pause 25 ms before the next read.
                    if (count <= 0) SystemClock.sleep(25)
                }
            } catch (error: Exception) {
                // Failures after the reader was stopped come from closing the
                // connection and are not reported.
                if (running.get()) {
                    trace("Sony interrupt reader stopped: ${error.message}; D215 polling retained")
                }
            } finally {
                trace("Sony interrupt reader closed")
            }
        }, "ObrotiaSonyEvents")
        // Registered before start so stopEvents() can always reach the thread.
        eventReader = running to reader
        reader.start()
    }

    private fun stopEvents() {
        val active = eventReader ?: return
        eventReader = null
        active.first.set(false)
        // A pending interrupt read may take up to its USB timeout to unwind;
        // wait for it only briefly.
        runCatching { active.second.join(650) }
    }

    companion object {
        private const val CONTAINER_COMMAND = 1
        private const val CONTAINER_DATA = 2
        private const val CONTAINER_RESPONSE = 3
        private const val RESPONSE_OK = 0x2001
        private const val RESPONSE_INVALID_HANDLE = 0x2009
        private const val RESPONSE_DEVICE_BUSY = 0x2019
        private const val PROPERTY_OBJECT_IN_MEMORY = 0xD215
        /**
         * Sent as its bit pattern; as an Int it is negative.
         */
        private const val HANDLE_CAPTURED_IMAGE = 0xFFFFC001.toInt()
        /**
         * 128 MiB container cap that bounds the accepted object size.
         */
        private const val MAX_CONTAINER_BYTES = 128 * 1024 * 1024

        /**
         * Uses the first still-image class interface; when several endpoints qualify, the last one
         * of each kind wins. The interrupt endpoint is optional, both bulk endpoints are required,
         * and the claim forces the kernel driver off.
         */
        fun open(
            manager: UsbManager,
            device: UsbDevice,
            trace: (String) -> Unit
        ): SonyPtpTransport {
            val ptpInterface = (0 until device.interfaceCount)
                .map(device::getInterface)
                .firstOrNull {
                    it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE
                }
                ?: throw SonyPtpException("The attached Sony device does not expose a PTP interface.")

            var input: UsbEndpoint? = null
            var output: UsbEndpoint? = null
            var interrupt: UsbEndpoint? = null
            for (index in 0 until ptpInterface.endpointCount) {
                val endpoint = ptpInterface.getEndpoint(index)
                trace(
                    "USB endpoint[$index] address=${endpoint.address.hex()} " +
                        "type=${endpoint.type} max=${endpoint.maxPacketSize}"
                )
                if (
                    endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    endpoint.direction == UsbConstants.USB_DIR_IN
                ) {
                    interrupt = endpoint
                }
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (endpoint.direction == UsbConstants.USB_DIR_IN) input = endpoint
                if (endpoint.direction == UsbConstants.USB_DIR_OUT) output = endpoint
            }
            val bulkIn = input ?: throw SonyPtpException("Sony bulk endpoints missing")
            val bulkOut = output ?: throw SonyPtpException("Sony bulk endpoints missing")

            val connection = manager.openDevice(device)
                ?: throw SonyPtpException("Android could not open the Sony USB device.")
            // A failed claim closes the just-opened connection before throwing.
            if (!connection.claimInterface(ptpInterface, true)) {
                connection.close()
                throw SonyPtpException("The Sony PTP interface is already in use.")
            }
            trace(
                "USB interface=${ptpInterface.id} alt=${ptpInterface.alternateSetting} " +
                    "bulkIn=${bulkIn.address.hex()} max=${bulkIn.maxPacketSize} " +
                    "bulkOut=${bulkOut.address.hex()} max=${bulkOut.maxPacketSize}"
            )
            // Halts are cleared before the first transfer.
            clearEndpointHalt(connection, bulkIn, trace)
            clearEndpointHalt(connection, bulkOut, trace)
            return SonyPtpTransport(
                connection,
                manager,
                device,
                ptpInterface,
                bulkIn,
                bulkOut,
                interrupt,
                trace
            )
        }

    }
}
