/*
 * Runs a foreground FTP receiver on port 2121 that takes camera uploads into a staging folder and
 * commits each finished file to one album for one owner. onStartCommand checks the extras, derives
 * account credentials, clears leftover partial uploads, starts FtpReceiver and takes a wake lock
 * and a Wi-Fi lock; onDestroy undoes all of it. The companion object holds the registered
 * instance, the album id and the last event, so status() can build a JSON snapshot without
 * binding. A main-looper lease timer stops the service after leaseMs and leaves its own stop
 * message.
 */
package com.obrotia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class FtpService : Service() {

    companion object {
        /**
         * Set only after a start fully succeeds and cleared only by that same instance in
         * onDestroy; status() reads it once into a local so every field comes from one value.
         */
        @Volatile private var instance: FtpService? = null
        @Volatile private var currentAlbum: String = ""
        @Volatile var lastEvent = "Stopped"

        /**
         * Counters fall back to zero and credentials to empty strings when there is no service or
         * receiver, so the JSON keeps the same keys.
         */
        fun status(): JSONObject {
            val service = instance
            // Site-local IPv4 addresses the camera can reach this device on
            val hosts = runCatching {
                // A failure while listing interfaces gives an empty host list instead of failing
                // the whole status call.
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress }
                    .mapNotNull { it.hostAddress }
            }.getOrDefault(emptyList())
            val receiver = service?.server
            return JSONObject()
                .put("running", receiver?.running == true)
                .put("albumId", currentAlbum)
                .put("hosts", JSONArray(hosts))
                .put("port", 2121)
                .put("username", service?.activeUsername ?: "")
                .put("password", service?.activePassword ?: "")
                .put("sessions", receiver?.activeSessions?.get() ?: 0)
                .put("clients", receiver?.authenticatedClients?.get() ?: 0)
                .put("transfers", receiver?.activeTransfers?.get() ?: 0)
                .put("transferBytes", receiver?.inFlightBytes?.get() ?: 0L)
                .put("received", receiver?.receivedCount?.get() ?: 0)
                .put("receivedBytes", receiver?.receivedBytes?.get() ?: 0L)
                .put("lastReceivedAt", receiver?.lastReceivedAt ?: 0L)
                .put("message", lastEvent)
        }
    }

    private var server: FtpReceiver? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    private var activeUsername = ""
    private var activePassword = ""
    /**
     * On the main looper, the thread onStartCommand and onDestroy run on, so the lease stop is
     * serialized with them.
     */
    private val leaseHandler = Handler(Looper.getMainLooper())
    /**
     * Becomes lastEvent when this instance is destroyed; the lease runnable swaps it so an expiry
     * reads differently from a normal stop.
     */
    private var stoppedEvent = "Stopped"
    private val leaseStop = Runnable {
        stoppedEvent = "Package expired; FTP stopped"
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop action comes back here as an intent with action STOP.
        if (intent?.action == "STOP") { stopSelf(); return START_NOT_STICKY }
        // A second start while running is ignored, so a different album or owner takes effect only
        // after a stop.
        if (server?.running == true) return START_NOT_STICKY
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("ftp", "Camera FTP receiver", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 10, Intent(this, FtpService::class.java).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(this, 11, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The foreground notification is posted before the extras are checked, so a rejected start
        // is in the foreground until stopSelf tears it down.
        startForeground(2121, NotificationCompat.Builder(this, "ftp")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Obrotia FTP")
            .setContentText("รับ JPEG จากกล้อง · Port 2121")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, "Stop FTP", stop)
            .build())
        val albumId = intent?.getStringExtra("albumId") ?: run { stopSelf(); return START_NOT_STICKY }
        val ownerSub = intent.getStringExtra("ownerSub") ?: run { stopSelf(); return START_NOT_STICKY }
        val ownerEmail = intent.getStringExtra("ownerEmail")
        val leaseMs = intent.getLongExtra("leaseMs", 0L)
        // The album id must be 1 to 100 and the owner 1 to 128 letters, digits, '_' or '-':
        // "wedding_2" passes, "my album" fails on the space; a lease of zero or less is rejected
        // too.
        if (leaseMs <= 0 || !Regex("[A-Za-z0-9_-]{1,100}").matches(albumId) || !Regex("[A-Za-z0-9_-]{1,128}").matches(ownerSub)) {
            stopSelf(); return START_NOT_STICKY
        }
        try {
            val credentials = FtpCredentials.forAccount(this, ownerSub, ownerEmail)
            activeUsername = credentials.first
            activePassword = credentials.second
            val inbox = FtpInbox(this)
            // Drop partial uploads left over from an earlier run
            inbox.staging.listFiles()?.filter { it.extension == "part" && it.name.startsWith("receive-") }?.forEach { it.delete() }
            // Initialised before the receiver starts, because the commit callback below may call
            // received as soon as the first upload arrives.
            AutoUploadManager.init(applicationContext)
            // Uploads land in inbox.staging; the first callback moves each finished file into the
            // album, the second stores progress text for status().
            server = FtpReceiver(activeUsername, activePassword, inbox.staging,
                { file, name ->
                    inbox.commit(file, name, albumId, ownerSub)
                    // A failure here is swallowed, so it cannot turn the commit that just
                    // succeeded into an error.
                    runCatching { AutoUploadManager.received(applicationContext) }
                },
                { event -> lastEvent = event }).also { it.start() }
            // 6*60*60*1000 = 21,600,000 ms, so the CPU lock lapses after six hours even if the
            // service is never stopped.
            wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Obrotia:FTP").also { it.acquire(6*60*60*1000L) }
            // The Wi-Fi lock has no timeout and is held until onDestroy.
            wifi = applicationContext.getSystemService(WifiManager::class.java).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Obrotia:FTP").also { it.acquire() }
            // Published only after everything above succeeded, so status() never reports a
            // half-started instance.
            instance = this
            currentAlbum = albumId
            lastEvent = "Waiting for camera"
            // Long.MAX_VALUE means the lease never expires
            if (leaseMs < Long.MAX_VALUE) leaseHandler.postDelayed(leaseStop, leaseMs)
        } catch (exception: Exception) {
            // If the failure comes before instance is set, onDestroy leaves lastEvent alone and
            // this text stays as the status message.
            lastEvent = "FTP start failed: ${exception.message}"
            // stopSelf leads to onDestroy, which closes a receiver already started and releases
            // any lock taken.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Cancels a pending lease stop so the runnable cannot fire after the service is gone.
        leaseHandler.removeCallbacks(leaseStop)
        server?.close()
        server = null
        activeUsername = ""
        activePassword = ""
        // Released only if still held; the timed wake lock may already have lapsed.
        wake?.let { if (it.isHeld) it.release() }
        wifi?.let { if (it.isHeld) it.release() }
        // Shared state is reset only when this is the registered instance; after a failed start it
        // is not, and the failure message stays.
        if (instance === this) { instance = null; currentAlbum = ""; lastEvent = stoppedEvent }
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }
}
