package com.obrotia.app

import android.app.Application
import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import com.obrotia.stubs.ShadowMtpDevice
import com.obrotia.stubs.StandInCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(ObrotiaTestRunner::class)
@Config(shadows = [ShadowMtpDevice::class])
class UsbCameraTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun unplug() = StandInCamera.detachAll(app)

    private fun jpeg(rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 24) image.setRGB(x, y, rgb + x * 4 + y)
        ImageIO.write(image, "jpg", out)
    }.toByteArray()

    @Test
    fun cameraJpegsReachTheAlbumInboxOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.web).getJavascriptInterface("ObrotiaNative") as MainActivity.NativeBridge
        val id = StandInCamera.attach(
            app, listOf("DSC00001.JPG" to jpeg(0x204060), "DSC00002.JPG" to jpeg(0x604020), "DSC00003.ARW" to ByteArray(4096) { it.toByte() })
        )
        fun status() = JSONObject(bridge.getUsbCameraStatus())

        assertFalse(JSONObject(bridge.connectUsbCamera("album1", id, "mtp")).getBoolean("ok"))

        val email = "usb.owner@example.com"
        PhotoRuntime.drive.authorized(
            GoogleApiStandIn.tokenFor(email, "openid", "https://www.googleapis.com/auth/userinfo.email", "https://www.googleapis.com/auth/userinfo.profile"),
            null, null, true,
        )
        idleUntil { PhotoRuntime.drive.currentSubject() != null }
        val owner = GoogleApiStandIn.subjectFor(email)
        fun inbox() = FtpInbox(app).list(false, owner).let { rows -> (0 until rows.length()).count { rows.getJSONObject(it).optString("albumId") == "album1" } }

        val camera = JSONArray(bridge.getUsbCameras()).getJSONObject(0)
        assertEquals(id, camera.getString("id"))
        assertTrue(camera.getBoolean("supported") && camera.getBoolean("permission"))

        assertTrue(JSONObject(bridge.connectUsbCamera("album1", id, "mtp")).getBoolean("ok"))
        idleUntil { status().getString("state") in setOf("ready", "error") && !status().getBoolean("busy") }
        assertEquals(status().toString(), "ready", status().getString("state"))
        val page = JSONObject(bridge.getUsbCameraPhotos(0))
        assertEquals(2, page.getInt("total"))
        val photos = page.getJSONArray("photos")
        assertEquals(setOf("DSC00001.JPG", "DSC00002.JPG"), (0 until photos.length()).map { photos.getJSONObject(it).getString("name") }.toSet())

        repeat(2) {
            assertTrue(JSONObject(bridge.importUsbCameraPhotos("all", false)).getBoolean("ok"))
            idleUntil { !status().getBoolean("busy") && status().getString("state") == "ready" }
            assertEquals(2, inbox())
        }
        assertEquals(2, status().getInt("skipped"))

        bridge.stopUsbCamera()
        idleUntil { status().getString("state") == "idle" && !status().getBoolean("connected") }
    }
}
