package com.obrotia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * Foreground service that keeps the app alive while photos are being received or uploaded, and
 * pulses the queues that nothing else retries. It stops itself once no work is left.
 */
class PhotoWorkService : Service() {

    companion object {
        private const val CHECK_MS = 15_000L
        private val refreshLock = Any()
        private var lastRefreshRequest = 0L

        /**
         * Safe from any thread. A refused foreground start, for example from the background, is
         * ignored.
         */
        fun start(context: Context, receiver: Boolean) {
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, PhotoWorkService::class.java).putExtra("receiver", receiver)
                )
            }
        }

        /**
         * Asks the activity, through a DriveSession cloud event, to authorize again. Requests
         * within 2 minutes of the last one are dropped.
         */
        fun requestAuthorizationRefresh() {
            val now = SystemClock.elapsedRealtime()
            synchronized(refreshLock) {
                if (lastRefreshRequest != 0L && now - lastRefreshRequest < 120_000L) return
                lastRefreshRequest = now
            }
            runCatching { if (PhotoRuntime.available()) PhotoRuntime.drive.requestAuthorizationRefresh() }
        }
    }

    /**
     * Once true, a later start for upload work does not turn the notice back to uploading.
     */
    private var receiving = false
    private val handler = Handler(Looper.getMainLooper())
    private val pulses = Executors.newSingleThreadExecutor()
    private val check = object : Runnable {
        override fun run() {
            val working = runCatching { PhotoRuntime.hasReceiverWork() || PhotoRuntime.hasUploadWork() }.getOrDefault(false)
            if (!working) { stopSelf(); return }
            // Pulses run off the main thread, since they may read queue files.
            runCatching {
                pulses.execute {
                    runCatching { GuestbookDrive.pulse() }
                    runCatching { BoothCloudQueue.pulse(false) }
                }
            }
            handler.postDelayed(this, CHECK_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        receiving = receiving || intent?.getBooleanExtra("receiver", false) == true
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("photo_work", "Photo transfer", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 21, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Every start enters the foreground first; the work check that may stop the service
        // follows one interval later, so a receiver that is still starting is not missed.
        startForeground(2123, NotificationCompat.Builder(this, "photo_work")
            .setSmallIcon(if (receiving) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_upload)
            .setContentTitle("Obrotia")
            .setContentText(if (receiving) "กำลังรับภาพจากกล้อง" else "กำลังส่งภาพเข้าแกลเลอรี่")
            .setContentIntent(open)
            .setOngoing(true)
            .build())
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_MS)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(check)
        pulses.shutdown()
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }
}
