/*
 * Fetches the latest release over HTTPS, validates and caches it in shared preferences, and can
 * notify about it or open its download link. check runs the request on one background thread and
 * calls emit with the status snapshot before and after the request. At construction the cached
 * payload is read back and validated again. Fields are volatile because the worker thread writes
 * them while callers read them.
 */
package com.obrotia.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AppUpdates(context: Context, private val emit: (JSONObject) -> Unit) {
  private val app = context.applicationContext
  private val prefs = app.getSharedPreferences("obrotia_app_updates", Context.MODE_PRIVATE)
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * A missing key makes !! throw, which runCatching turns into null, as it does for bad JSON or a
   * policy failure.
   */
  @Volatile private var release = runCatching { parse(JSONObject(prefs.getString("release", null)!!)) }.getOrNull()
  @Volatile private var checking = false
  @Volatile private var error: String? = null
  /**
   * Set only on a successful check; zero lets check run regardless of the five-minute window.
   */
  @Volatile private var lastChecked = 0L
  /**
   * Clears a leftover update notification when the cached release is not newer than the installed
   * version code.
   */
  init { if (release?.newerThan(BuildConfig.VERSION_CODE) != true) app.getSystemService(NotificationManager::class.java).cancel(2155) }

  private fun parse(value: JSONObject): AppRelease {
    val notes = value.optJSONArray("notes") ?: JSONArray()
    return AppReleasePolicy.validate(AppRelease(value.getInt("versionCode"), value.getString("versionName"), value.getString("downloadUrl"), value.getString("sha256"), value.getLong("sizeBytes"), (0 until notes.length()).map { notes.getString(it) }))
  }

  fun status() = JSONObject()
    .put("installedCode", BuildConfig.VERSION_CODE).put("installedVersion", BuildConfig.VERSION_NAME)
    .put("checking", checking).put("checkedAt", lastChecked).put("error", error ?: JSONObject.NULL)
    .put("available", release?.newerThan(BuildConfig.VERSION_CODE) == true)
    .put("latestVersion", release?.versionName ?: JSONObject.NULL)
    .put("latestCode", release?.versionCode ?: JSONObject.NULL)
    .put("sizeBytes", release?.sizeBytes ?: JSONObject.NULL)
    .put("notes", JSONArray(release?.notes.orEmpty()))

  @Synchronized fun check(force: Boolean = false) {
    // Returns early while a check runs, or, unless forced, when the last success was under 300 000
    // ms ago: checked four minutes ago returns, six minutes ago proceeds.
    if (checking || !force && lastChecked > 0 && System.currentTimeMillis() - lastChecked < 300_000L) return
    checking = true; error = null; emit(status())
    executor.execute {
      val connection = URL("https://gallery.photo-app.example/api/app/release").openConnection() as HttpURLConnection
      try {
        // With redirects off, a 3xx reply fails the OK check below instead of being followed.
        connection.instanceFollowRedirects = false; connection.connectTimeout = 10_000; connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Cache-Control", "no-cache")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) kotlin.error("ตรวจสอบรุ่นใหม่ไม่ได้ กรุณาลองอีกครั้ง")
        // Reads one byte past the limit so an oversized payload can be detected.
        val bytes = connection.inputStream.use { stream -> ByteArray(32_769).let { buffer -> var read = 0; while (read < buffer.size) { val count = stream.read(buffer, read, buffer.size - read); if (count <= 0) break; read += count }; buffer.copyOf(read) } }
        // A body of exactly 32 768 bytes passes; 32 769 read bytes means it was longer.
        if (bytes.size > 32_768) kotlin.error("ข้อมูลอัปเดตไม่ถูกต้อง")
        val payload = JSONObject(String(bytes, Charsets.UTF_8)); val parsed = parse(payload)
        // Cache, timestamp and notification follow a successful parse; any exception leaves the
        // previous release in place and sets the error instead.
        release = parsed; lastChecked = System.currentTimeMillis(); prefs.edit().putString("release", payload.toString()).apply(); notifyUpdate(parsed)
      } catch (_: Exception) { error = "ตรวจสอบอัปเดตไม่ได้ โปรดตรวจอินเทอร์เน็ตและลองอีกครั้ง" }
      finally { connection.disconnect(); checking = false; emit(status()) }
    }
  }

  private fun notifyUpdate(next: AppRelease) {
    val manager = app.getSystemService(NotificationManager::class.java)
    if (!next.newerThan(BuildConfig.VERSION_CODE)) { manager.cancel(2155); return }
    // Skips when this version code or a higher one was already notified, when notification
    // permission is missing on Android 13 and later, or when notifications are disabled.
    if (prefs.getInt("notifiedVersion", 0) >= next.versionCode || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED || !manager.areNotificationsEnabled()) return
    manager.createNotificationChannel(NotificationChannel("app_updates", "อัปเดต Obrotia", NotificationManager.IMPORTANCE_DEFAULT))
    val open = PendingIntent.getActivity(app, 2155, Intent(Intent.ACTION_VIEW, Uri.parse(next.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    manager.notify(2155, NotificationCompat.Builder(app, "app_updates").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Obrotia มีอัปเดตใหม่").setContentText("${next.versionName} · แตะเพื่อดาวน์โหลด").setContentIntent(open).setAutoCancel(true).build())
    // Recorded only after posting, so a skipped notification can still appear after a later check.
    prefs.edit().putInt("notifiedVersion", next.versionCode).apply()
  }

  fun download() {
    val next = release ?: return
    if (!next.newerThan(BuildConfig.VERSION_CODE)) return
    // Validates again before launching; a failure throws to the caller.
    AppReleasePolicy.validate(next)
    app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(next.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
  /**
   * Interrupts any running check and stops the worker; the executor accepts no new tasks
   * afterwards.
   */
  fun close() { executor.shutdownNow() }
}
