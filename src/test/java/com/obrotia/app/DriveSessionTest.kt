package com.obrotia.app

import android.content.Context
import com.obrotia.stubs.BackendStandIn
import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(ObrotiaTestRunner::class)
class DriveSessionTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge

    init {
        // The session outlives the activity in the process; every test starts signed out.
        bridge.disconnectGoogleDrive()
    }

    @Test
    fun signingInConnectsWithTheBackendStatus() {
        val email = "ada.lovelace@example.com"
        BackendStandIn.setPaid(GoogleApiStandIn.subjectFor(email), 3_600_000L)
        activity.signInThroughChooser(email)
        idleUntil { activity.getSharedPreferences("obrotia_account", Context.MODE_PRIVATE).getString("lastEmail", null) == email }
        val event = PhotoRuntime.connectedEvent()!!
        assertEquals(GoogleApiStandIn.subjectFor(email), event.getString("sub"))
        assertEquals("paid", event.getString("plan"))
        val status = JSONObject(bridge.getDriveStatus())
        assertTrue(status.getBoolean("enabled"))
        assertEquals("paid", status.getString("plan"))
        assertTrue(status.getLong("remainingMs") in 1..3_600_000L)
    }

    @Test
    fun photosSentFromThePageReachTheGallery() {
        val email = "grace.hopper@example.com"
        activity.signInThroughChooser(email)
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) setRGB(x, x % 48, 0xc08040) }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val chunk = Base64.getEncoder().encodeToString(jpeg)
        val photos = listOf("photo-one", "photo-two")
        for (photo in photos) {
            val batch = bridge.beginDrivePhoto(photo, "album-1", "$photo.jpg", jpeg.size.toLong())
            assertFalse(bridge.appendDrivePhoto(batch, 1, chunk))
            assertTrue(bridge.appendDrivePhoto(batch, 0, chunk))
        }
        val events = activity.cloudEvents()
        bridge.uploadDriveAlbum("album-1", "Album 1", JSONArray(photos).toString())
        idleUntil(60_000) { events.any { it.optString("type") == "upload" } }
        val sent = events.first { it.optString("type") == "upload" }
        assertEquals(sent.toString(), 2, sent.getInt("uploaded"))
        val statuses = photos.map { JSONObject(bridge.getDrivePhotoStatus(it, "album-1")) }
        assertTrue(statuses.all { it.getString("driveState") == "uploaded" })
        val galleries = GalleryPublisher.request("GET", "/api/galleries", GoogleApiStandIn.tokenFor(email, "openid")).getJSONArray("galleries")
        val files = (0 until galleries.length()).map { galleries.getJSONObject(it) }.single { it.getString("albumId") == "album-1" }.getJSONArray("files")
        val held = (0 until files.length()).map { files.getString(it) }.toSet()
        assertEquals(statuses.map { it.getString("driveId") }.toSet(), held)
    }

    @Test
    fun anUnpaidAccountIsToldSoAndASignedOutSendIsRefused() {
        assertFalse(JSONObject(bridge.retryDrivePhotos("album-1", "Album 1", "[\"photo-one\"]", "0".repeat(32))).getBoolean("ok"))
        activity.signInThroughChooser("alan.turing@example.com")
        val events = activity.cloudEvents()
        bridge.billingRequest("purchase", "{\"plan\":\"month\"}")
        idleUntil { events.any { it.optString("type") == "billingRequest" } }
        val answer = events.first { it.optString("type") == "billingRequest" }
        assertFalse(answer.getJSONObject("result").getBoolean("paid"))
        assertFalse(JSONObject(bridge.getDriveStatus()).getBoolean("enabled"))
    }

    /** Another account's app on another phone: its own session and socket at the backend. */
    private fun otherPhone(email: String): WebSocket {
        val credential = (1..64).map { "0123456789abcdef".random() }.joinToString("")
        val client = OkHttpClient()
        client.newCall(Request.Builder().url("https://gallery.studio.example/api/session/login")
            .header("Authorization", "Bearer " + GoogleApiStandIn.tokenFor(email, "openid"))
            .post(JSONObject().put("sessionToken", credential).toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { assertTrue(it.isSuccessful) }
        return client.newWebSocket(Request.Builder().url("wss://gallery.studio.example/api/session/socket")
            .header("X-Obrotia-Session", credential).build(), object : WebSocketListener() {})
    }

    @Test
    fun onlyAnAdminSeesAnotherAccountComeOnline() {
        val events = activity.cloudEvents()
        val other = GoogleApiStandIn.subjectFor("other.phone@example.com")
        val phone = otherPhone("other.phone@example.com")
        fun goes(state: String) = phone.send(JSONObject().put("type", "presence").put("state", state).toString())
        fun seen(state: String) = events.any { it.optString("type") == "adminPresence" && it.optString("sub") == other && it.optString("state") == state }

        activity.signInThroughChooser("not.an.admin@example.com")
        goes("foreground")
        repeat(100) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(events.any { it.optString("type") == "adminPresence" })

        bridge.disconnectGoogleDrive()
        goes("background")
        BackendStandIn.setAdmin(GoogleApiStandIn.subjectFor("an.admin@example.com"), true)
        activity.signInThroughChooser("an.admin@example.com")
        idleUntil { seen("background") }
        goes("foreground")
        idleUntil { seen("foreground") }
    }
}
