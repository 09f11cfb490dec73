package com.obrotia.app

import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import com.obrotia.stubs.ShadowMtpDevice
import com.obrotia.stubs.ShadowSonyConnection
import com.obrotia.stubs.StandInCamera
import com.obrotia.stubs.StandInSonyCamera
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
@Config(shadows = [ShadowMtpDevice::class, ShadowSonyConnection::class])
class UsbCameraTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Property initializers and init blocks run in the order they are written, so this reset
     * happens before the activity below is built.
     */
    init {
        // Robolectric keeps app singletons between tests; PhotoRuntime starts anew on this test's
        // application, as in a fresh process.
        PhotoRuntime::class.java.getDeclaredField("app").apply { isAccessible = true }.set(PhotoRuntime, null)
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge

    @After
    fun unplug() = StandInCamera.detachAll(app)

    private fun jpeg(rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, rgb) }, "jpg", out)
    }.toByteArray()

    private fun status() = JSONObject(bridge.getUsbCameraStatus())

    @Test
    fun cameraJpegsReachTheAlbumInboxOnce() {
        val id = StandInCamera.attach(
            app, listOf("DSC00001.JPG" to jpeg(0x204060), "DSC00002.JPG" to jpeg(0x604020), "DSC00003.ARW" to ByteArray(4096) { it.toByte() })
        )
        // Before anyone is signed in, connecting is refused.
        assertFalse(JSONObject(bridge.connectUsbCamera("album1", id, "mtp")).getBoolean("ok"))

        val email = "usb.owner@example.com"
        val owner = activity.signInThroughChooser(email)
        // Counts only the owner's inbox rows that belong to album1.
        fun inbox() = FtpInbox(app).list(false, owner).let { rows -> (0 until rows.length()).count { rows.getJSONObject(it).optString("albumId") == "album1" } }

        val camera = JSONArray(bridge.getUsbCameras()).getJSONObject(0)
        assertEquals(id, camera.getString("id"))
        assertTrue(camera.getBoolean("supported") && camera.getBoolean("permission"))

        assertTrue(JSONObject(bridge.connectUsbCamera("album1", id, "mtp")).getBoolean("ok"))
        // Waiting for "error" as well lets a failure show the whole status as the message on the
        // next line, instead of timing out.
        idleUntil { status().getString("state") in setOf("ready", "error") && !status().getBoolean("busy") }
        assertEquals(status().toString(), "ready", status().getString("state"))
        // The first page lists the two JPEGs. The .ARW file is left out.
        val page = JSONObject(bridge.getUsbCameraPhotos(0))
        assertEquals(2, page.getInt("total"))
        val photos = page.getJSONArray("photos")
        assertEquals(setOf("DSC00001.JPG", "DSC00002.JPG"), (0 until photos.length()).map { photos.getJSONObject(it).getString("name") }.toSet())

        // Connecting already copies the card's JPEGs in; importing them again adds none.
        repeat(2) {
            assertTrue(JSONObject(bridge.importUsbCameraPhotos("all", false)).getBoolean("ok"))
            idleUntil { !status().getBoolean("busy") && status().getString("state") == "ready" }
            // After each import the inbox still holds two rows, and both photos are counted as
            // skipped.
            assertEquals(2, inbox())
            assertEquals(2, status().getInt("skipped"))
        }

        bridge.stopUsbCamera()
        // Stopping returns the camera to idle and disconnected.
        idleUntil { status().getString("state") == "idle" && !status().getBoolean("connected") }
    }

    @Test
    fun sonyPcRemoteShotsReachTheAlbumInboxOnce() {
        val email = "sony.owner@example.com"
        signInAs(email)
        val owner = GoogleApiStandIn.subjectFor(email)

        // A camera from another maker is refused in PC Remote mode.
        val other = StandInCamera.attach(app, emptyList())
        bridge.connectUsbCamera("album1", other, "pc-remote")
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("PC Remote รองรับ Sony"))
        assertEquals("idle", status().getString("state"))

        val id = StandInSonyCamera.attach(app)
        assertTrue(JSONObject(bridge.connectUsbCamera("album1", id, "pc-remote")).getBoolean("ok"))
        idleUntil { status().getString("state") in setOf("watching", "error") }
        assertEquals(status().toString(), "watching", status().getString("state"))
        val shots = listOf(testJpeg(seed = 1), testJpeg(seed = 2))
        // Two different JPEGs are shot, and the wait lasts until both count as imported.
        shots.forEach { StandInSonyCamera.shoot(id, it) }
        idleUntil { status().getInt("imported") == 2 }

        bridge.stopUsbCamera()
        idleUntil { status().getString("state") == "idle" && !status().getBoolean("busy") }
        val inbox = FtpInbox(app)
        val rows = inbox.list(false, owner).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }.filter { it.optString("albumId") == "album1" }
        // Stored bytes are compared as a set, so the order of the rows doesn't matter. The count
        // on the next line rules out duplicates.
        assertEquals(shots.map { it.toList() }.toSet(), rows.map { inbox.file(it.getString("id")).readBytes().toList() }.toSet())
        assertEquals(2, rows.size)
    }
}
