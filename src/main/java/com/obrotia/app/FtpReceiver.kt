/*
 * Runs a small FTP server that accepts uploads into a staging directory and hands each finished
 * file to a callback. start() binds a listening socket and runs an accept loop on a cached thread
 * pool, and each control connection then gets its own session thread. A session parses commands
 * line by line, sets up one passive or active data connection per transfer, streams a STOR upload
 * into a temporary .part file and passes it with its cleaned name to commit. Shared atomic
 * counters report sessions, logins and transfer progress to other threads, and close() stops
 * everything by clearing running and closing every tracked socket.
 */
package com.obrotia.app

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * commit receives the fully written temporary file and the cleaned filename, and event receives
 * short status and error texts. Both are called from pool threads, not from the caller's thread.
 */
class FtpReceiver(private val username: String, private val password: String, private val staging: File,
                  private val commit: (File, String) -> Unit, private val event: (String) -> Unit,
                  private val requestedPort: Int = 2121) : Closeable {
    private var listener: ServerSocket? = null
    /**
     * Volatile because the accept loop and every session loop poll it from other threads, and
     * close() clears it to stop them.
     */
    @Volatile var running = false; private set
    private val pool = Executors.newCachedThreadPool()
    /**
     * Holds every open control, data and passive socket so close() can shut them and unblock
     * threads stuck in accept or read.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Closeable>()
    /**
     * Caps concurrent sessions at four, and connections beyond that are closed at once.
     */
    private val slots = Semaphore(4)
    val activeSessions = AtomicInteger(); val authenticatedClients = AtomicInteger(); val activeTransfers = AtomicInteger()
    @Volatile var lastReceivedAt = 0L; private set
    /**
     * inFlightBytes counts bytes of uploads still in progress, and each upload subtracts its own
     * share when it ends, whether it succeeds or fails.
     */
    val inFlightBytes = AtomicLong(); val receivedCount = AtomicInteger(); val receivedBytes = AtomicLong()
    /**
     * Before start() this is just requestedPort. After binding it is the real port, which differs
     * when requestedPort is 0.
     */
    val port: Int get() = listener?.localPort ?: requestedPort
    fun start() {
        staging.mkdirs()
        // reuseAddress must be set before bind to take effect. A bind failure throws out of
        // start() with running still false and no loop started.
        listener = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(requestedPort)) }
        running = true
        pool.execute {
            try { while (running) {
                // Blocks until a client connects. When close() shuts the listener this throws, and
                // the catch below stays silent because running is already false.
                val control = listener!!.accept()
                // tryAcquire does not block, so a full server rejects clients without stalling the
                // accept loop.
                if (!slots.tryAcquire()) { control.close(); continue }
                sockets += control; activeSessions.incrementAndGet()
                // The finally undoes the bookkeeping of the previous line and releases the slot
                // however the session ends.
                pool.execute { try { session(control) } finally { activeSessions.decrementAndGet(); sockets -= control; control.close(); slots.release() } }
            } } catch (exception: Exception) {
                if (running) event("Listener stopped: ${exception.message}")
            } finally { running = false }
        }
    }

    private fun session(control: Socket) {
        var user = ""; var loggedIn = false; var failedLogins = 0; var cwd = "/"; var pasv: ServerSocket? = null; var port: InetSocketAddress? = null; var last = "CONNECT"
        // Five-minute idle limit on control reads. A timeout throws and ends the session through
        // the outer catch.
        control.soTimeout = 300000
        val input = BufferedReader(control.getInputStream().reader(), 8192); val output = BufferedWriter(OutputStreamWriter(control.getOutputStream(), Charsets.UTF_8), 8192)
        // Every reply is flushed at once, and codes 400 and above are also reported through event,
        // tagged with the last command.
        fun send(code: Int, text: String) { Log.i("", "$last -> $code $text"); if (code >= 400) event("FTP $last: $code $text"); output.write("$code $text\r\n"); output.flush() }
        fun closePasv() { pasv?.let { sockets -= it; runCatching { it.close() } }; pasv = null }
        // Decrements only if this session was counted, and reports a disconnect only when the last
        // logged-in client leaves while the server is still running.
        fun loggedOut() { if (loggedIn && authenticatedClients.decrementAndGet() == 0 && running) event("Camera disconnected"); loggedIn = false }
        // Uses the passive socket first and falls back to the PORT address with a 15-second
        // connect timeout. Afterwards both are cleared, so every transfer needs a new PASV, EPSV
        // or PORT.
        fun dataSocket(): Socket {
            val accepted = pasv?.let {
                // A data connection from an address other than the control peer is closed by use,
                // and error then throws IllegalStateException.
                val socket = it.accept(); if (socket.inetAddress != control.inetAddress) socket.use { error("Data peer does not match control peer") }; socket
            } ?: port?.let { Socket().apply { connect(it, 15000) } } ?: error("Use PASV, EPSV or PORT first")
            accepted.soTimeout = 30000; sockets += accepted; closePasv(); port = null; return accepted
        }
        try {
            send(220, "")
            while (running) {
                // Reads byte by byte up to LF and drops CR, so "USER cam\r\n" becomes "USER cam".
                // End of stream ends the session, and a line past 4096 characters gets 500 and
                // also ends it.
                val line = StringBuilder(); while (true) { val value = input.read(); if (value < 0) return; if (value == '\n'.code) break; if (line.length < 4096) { if (value != '\r'.code) line.append(value.toChar()) } else { send(500, "Command too long"); return } }
                // Only the verb is uppercased. The argument is whatever follows the first space,
                // trimmed, or empty when there is no space.
                val command = line.toString().substringBefore(' ').uppercase(); val argument = line.toString().substringAfter(' ', "").trim(); last = command
                Log.i("", "Camera command $command")
                if (command == "FEAT") { output.write(""); output.flush(); continue }
                // Commands accepted before login; all others need a successful PASS first
                when (command) {
                    "NOOP" -> send(200, "")
                    "OPTS" -> if (argument.uppercase() == "UTF8 ON") send(200, "UTF8 enabled") else send(501, "Unsupported option")
                    "PASS" -> {
                        // The password only counts if user equals the name from the most recent
                        // USER command.
                        if (user == username && MessageDigest.isEqual(argument.toByteArray(), password.toByteArray())) {
                            // Guards against counting the same session twice when PASS succeeds
                            // again while already logged in.
                            if (!loggedIn) authenticatedClients.incrementAndGet()
                            loggedIn = true
                            event("Camera connected")
                            send(230, "Logged in")
                        } else {
                            if (loggedIn) authenticatedClients.decrementAndGet()
                            loggedIn = false
                            send(530, "Login incorrect")
                            // failedLogins is never reset by a success, so three wrong passwords
                            // in one session close it.
                            if (++failedLogins >= 3) return
                        }
                    }
                    "QUIT" -> { send(221, "Goodbye"); return }
                    "SYST" -> send(215, "UNIX Type: L8")
                    "USER" -> {
                        // USER always drops an existing login, so a new PASS is needed even for
                        // the same name.
                        if (loggedIn) authenticatedClients.decrementAndGet()
                        loggedIn = false
                        send(331, "Password required")
                        user = argument
                    }
                    else -> if (!loggedIn) send(530, "Login first") else when (command) {
                        "ABOR" -> { closePasv(); port = null; send(226, "Aborted") }
                        "CDUP" -> { cwd = "/"; send(200, "") }
                        "MODE" -> send(if (argument == "") 200 else 504, "Stream mode only")
                        "STRU" -> send(if (argument == "") 200 else 504, "File structure only")
                        "TYPE" -> if (argument == "" || argument == "") send(200, "Type accepted") else send(504, "Unsupported type")
                        "" -> { if (argument.contains('"') || argument.contains('\\') || argument.any { it.code < 32 }) { send(550, "Invalid directory") } else { if (command.endsWith("")) { val parts = if (argument.startsWith('/')) mutableListOf() else cwd.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList(); for (part in argument.split(*charArrayOf())) when (part) { "", "." -> Unit; ".." -> { if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex) } else -> parts += part }; cwd = "/" + parts.joinToString("/") }; send(if (command.endsWith("")) 257 else 250, "Directory accepted") } }
                        "" -> send(257, "\"" + cwd + "\"")
                        "PASV", "" -> { closePasv(); port = null; pasv = ServerSocket().apply { bind(InetSocketAddress(control.localAddress, 0)); soTimeout = 30000; sockets += this }; if (command == "") send(229, "Entering Extended Passive Mode (|||${pasv!!.localPort}|)") else { val address = control.localAddress.address; if (address.size != 4) send(522, "") else send(227, "Entering Passive Mode (${address.joinToString(",") { (it.toInt() and 255).toString() }},${pasv!!.localPort / 256},${pasv!!.localPort % 256})") } }
                        "PORT" -> { val values = argument.split(',').mapNotNull { it.toIntOrNull()?.takeIf { value -> value in 0..255 } }; if (values.size != 6) send(501, "Invalid PORT") else { val address = InetAddress.getByAddress(values.take(4).map(Int::toByte).toByteArray()); val portValue = values[4] * 256 + values[5]; if (address == control.inetAddress && portValue >= 1024) { closePasv(); port = InetSocketAddress(address, portValue); send(200, "PORT accepted") } else send(501, "PORT must match client and use unprivileged port") } }
                        "SIZE", "" -> send(550, "Receive-only storage")
                        "LIST", "" -> { send(150, "Opening listing"); try { dataSocket().also { it.close(); sockets -= it }; send(226, "Listing complete") } catch (_: Exception) { send(425, "Cannot open data connection") } }
                        "STOR" -> {
                            // Keeps only the last path segment, capped at 200 characters, so
                            // "/DCIM/IMG_1.JPG" becomes "IMG_1.JPG".
                            val name = argument.substringAfterLast('/').take(200)
                            when {
                                argument.contains("..") || argument.contains('\\') || !name.matches(Regex("")) -> send(550, "JPEG filename required")
                                pasv == null && port == null -> send(425, "Open data connection first")
                                // Requires at least 128 MiB (134217728 bytes) free before
                                // accepting an upload.
                                staging.usableSpace < 134217728L -> send(452, "Insufficient storage")
                                else -> {
                                    // An exception from createTempFile comes before the counter
                                    // increment and escapes to the session's outer catch, ending
                                    // the session.
                                    val temporary = File.createTempFile("receive-", ".part", staging); activeTransfers.incrementAndGet(); event("Receiving $name"); send(150, "Ready for JPEG")
                                    var bytes = 0L
                                    // Any failure, including a missing data connection or commit
                                    // throwing, gets 451. The finally still subtracts this
                                    // upload's bytes, decrements activeTransfers, deletes the
                                    // temporary path and clears the data setup.
                                    try {
                                        val data = dataSocket()
                                        try {
                                            // Closing through use releases the data socket, and
                                            // the inner finally drops it from sockets even if the
                                            // copy throws.
                                            data.use {
                                                temporary.outputStream().use { stored ->
                                                    val buffer = ByteArray(65536)
                                                    var total = 0L
                                                    // The limit is checked before each chunk is written.
                                                    // For example, a 65536-byte read taking total from
                                                    // 104,800,000 to 104,865,536 throws before it is
                                                    // stored.
                                                    while (true) { val read = data.getInputStream().read(buffer); if (read < 0) break; total += read; if (total > 104857600L) throw IllegalArgumentException("JPEG exceeds 100 MB"); stored.write(buffer, 0, read); bytes += read; inFlightBytes.addAndGet(read.toLong()) }
                                                    // Forces the written bytes to the device before
                                                    // commit sees the file.
                                                    stored.fd.sync()
                                                }
                                            }
                                        } finally { sockets -= data }
                                        // Counters and lastReceivedAt change only after commit
                                        // returns normally.
                                        commit(temporary, name); receivedCount.incrementAndGet(); receivedBytes.addAndGet(bytes); lastReceivedAt = System.currentTimeMillis(); send(226, "JPEG saved"); event("Received $name")
                                    } catch (exception: Exception) { Log.w("", "STOR failed: ${exception.javaClass.simpleName}: ${exception.message}"); send(451, "Transfer rejected or interrupted"); event("Transfer failed: ${exception.message ?: exception.javaClass.simpleName}") } finally { inFlightBytes.addAndGet(-bytes); activeTransfers.decrementAndGet(); temporary.delete(); closePasv(); port = null }
                                }
                            }
                        }
                        else -> send(502, "Command not implemented")
                    }
                }
            }
        } catch (exception: Exception) { Log.i("", "Session ended after $last: ${exception.javaClass.simpleName}"); if (running && last != "QUIT") event("Camera disconnected after $last") } finally { loggedOut(); closePasv() }
    }

    /**
     * Clearing running first keeps the listener and session handlers from reporting this shutdown
     * as an error or disconnect. Closing all sockets then unblocks their threads, and shutdownNow
     * interrupts the pool.
     */
    override fun close() { running = false; runCatching { listener?.close() }; sockets.forEach { runCatching { it.close() } }; sockets.clear(); pool.shutdownNow() }
}
