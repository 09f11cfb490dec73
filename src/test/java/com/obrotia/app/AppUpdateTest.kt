/*
 * Checks the in-app update offer against a release published through BackendStandIn. A newer
 * release from the expected download host is offered, notified once and opened for download, while
 * one hosted elsewhere is rejected with no notice and no download.
 */
package com.obrotia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.obrotia.stubs.BackendStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(ObrotiaTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Clears the published release after each test so the next one starts with none.
     */
    @After
    fun unpublish() = BackendStandIn.setRelease(null)

    /** Publishes [url] as release [code], opens the app (which checks on resume) and waits for the check. */
    private fun publishAndOpen(code: Int, url: String): MainActivity.NativeBridge {
        // Notification permission is granted first, so a missing notice means the app chose not to
        // post one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        BackendStandIn.setRelease(JSONObject().put("versionCode", code).put("versionName", "1.5.0-beta$code").put("downloadUrl", url)
            .put("sha256", "ab".repeat(32)).put("sizeBytes", 41_000_000).put("notes", JSONArray().put("Faster uploads")).toString())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        // The fields read by the tests are only settled once the status reports checking as false.
        idleUntil { !JSONObject(bridge.getAppUpdateStatus()).getBoolean("checking") }
        return bridge
    }

    @Test
    fun aNewerReleaseIsOfferedAndNotifiedOnce() {
        val url = "https://www.photo-app.example/downloads/Obrotia-1.5.0-beta120.apk"
        val bridge = publishAndOpen(120, url)
        val status = JSONObject(bridge.getAppUpdateStatus())
        assertTrue(status.toString(), status.getBoolean("available"))
        assertEquals("1.5.0-beta120", status.getString("latestVersion"))
        assertEquals(1, notifications.size)

        // A manual check of the same release must finish with a later checkedAt, yet the
        // notification count stays at 1.
        bridge.checkAppUpdate()
        idleUntil { JSONObject(bridge.getAppUpdateStatus()).let { !it.getBoolean("checking") && it.getLong("checkedAt") > status.getLong("checkedAt") } }
        assertEquals(1, notifications.size)

        bridge.downloadAppUpdate()
        // The download is handed to another app as an ACTION_VIEW of the release URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
    }

    @Test
    fun aReleaseFromAnotherOriginIsRejected() {
        val bridge = publishAndOpen(121, "https://downloads.example.net/downloads/Obrotia-1.5.0-beta121.apk")
        val status = JSONObject(bridge.getAppUpdateStatus())
        // A rejected release leaves available false, sets error and keeps latestCode null instead
        // of recording the version.
        assertFalse(status.getBoolean("available"))
        assertFalse(status.isNull("error"))
        assertTrue(status.isNull("latestCode"))
        assertTrue(notifications.isEmpty())
        bridge.downloadAppUpdate()
        // With nothing offered, downloadAppUpdate starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
