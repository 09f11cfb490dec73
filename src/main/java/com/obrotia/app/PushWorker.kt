package com.obrotia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the alerts the page set up (DriveSession.notifications / deliveryAlerts) from the
 * backend and posts each as a system notification that opens the app.
 */
class PushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "push-alerts",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(PushWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(online).build()
            )
        }

        fun refresh(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "push-alerts-now",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(PushWorker::class.java).setConstraints(online).build()
            )
        }
    }

    override fun doWork(): Result {
        val app = applicationContext
        // In a process started for this worker alone, AppSession has not been given its storage
        // yet. The lock keeps this from racing the first PhotoRuntime.attach, whose DriveSession
        // initializes it for good.
        synchronized(PhotoRuntime) { if (!PhotoRuntime.available()) AppSession.initialize(app) {} }
        // Without a saved app session (signed out or revoked) there is nobody to fetch alerts for.
        val subject = AppSession.savedSubject() ?: return Result.success()
        if (!AppSession.hasSavedSession()) return Result.success()
        return try {
            // The saved credential confirms the session without a Google token.
            if (!AppSession.isActive()) AppSession.login("", subject, false)
            val alerts = GalleryPublisher.request("GET", "/api/notifications/pending", "").optJSONArray("alerts") ?: JSONArray()
            if (alerts.length() == 0) return Result.success()
            val manager = app.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel("alerts", "Obrotia alerts", NotificationManager.IMPORTANCE_DEFAULT))
            val delivered = JSONArray()
            for (index in 0 until alerts.length()) {
                val alert = alerts.optJSONObject(index) ?: continue
                val id = alert.optString("id")
                if (id.isBlank()) continue
                val open = PendingIntent.getActivity(app, id.hashCode(), Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
                manager.notify(id, 1, NotificationCompat.Builder(app, "alerts")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(alert.optString("title").ifBlank { "Obrotia" })
                    .setContentText(alert.optString("body"))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(alert.optString("body")))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build())
                delivered.put(id)
            }
            // Posted alerts are acknowledged so the next run does not show them again.
            GalleryPublisher.request("POST", "/api/notifications/ack", "", JSONObject().put("ids", delivered))
            Result.success()
        } catch (error: Exception) {
            Result.retry()
        }
    }
}
