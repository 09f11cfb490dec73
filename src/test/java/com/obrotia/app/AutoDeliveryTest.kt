/*
 * Exercises automatic delivery of camera photos to a gallery. Photos committed to the FTP inbox
 * wait while delivery is off, upload once it is turned on, and appear as the gallery's source
 * files; a later title change is published to that gallery. A second test checks that another
 * signed-in account cannot reconfigure, sync or read the owner's album, and that a delivery config
 * naming a different album is refused.
 */
package com.obrotia.app

import com.obrotia.stubs.BackendStandIn
import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(ObrotiaTestRunner::class)
class AutoDeliveryTest {
    /**
     * freshPhotoRuntime runs before the activity is built, and each test gets its own activity and
     * bridge.
     */
    private val activity = freshPhotoRuntime().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val bridge = activity.bridge
    private val email = "delivery.owner@example.com"
    /**
     * Received photos are committed under this subject, the one GoogleApiStandIn derives for the
     * owner's email.
     */
    private val owner = GoogleApiStandIn.subjectFor(email)
    private val config = JSONObject().put("albumId", "album-auto").put("title", "Auto").toString()

    // What FtpService does with each JPEG the camera sends.
    private fun receive(seed: Int) {
        val inbox = FtpInbox(activity)
        // The JPEG is first written to a .part file in the inbox staging folder and then committed
        // under a camera-style name, album and owner. AutoUploadManager is then told that new work
        // arrived.
        val part = File.createTempFile("receive-", ".part", inbox.staging).apply { writeBytes(testJpeg(seed = seed)) }
        inbox.commit(part, "DSC0000$seed.JPG", "album-auto", owner)
        AutoUploadManager.received(activity.applicationContext)
    }

    private fun counts() = JSONObject(bridge.getAutoUploadStatus("album-auto")).let { status ->
        listOf("waiting", "uploading", "uploaded", "failed").associateWith { status.getInt(it) }
    }

    /**
     * Reduces a JSON array to a set of ids, taking each element as a string or, when key is given,
     * that field of each object; as a set, the result is compared without regard to order.
     */
    private fun ids(files: JSONArray, key: String? = null) =
        List(files.length()) { if (key == null) files.getString(it) else files.getJSONObject(it).getString(key) }.toSet()

    private fun signInOwner() {
        BackendStandIn.setPaid(owner, 3_600_000L)
        signInAs(email)
    }

    @Test
    fun deliveryOnSendsReceivedPhotosToTheGallery() {
        signInOwner()
        assertTrue(JSONObject(bridge.setAutoUploadMode("album-auto", "Auto", false)).getBoolean("ok"))
        receive(1)
        receive(2)
        // Auto-upload is on but delivery is still off, so both photos stay waiting.
        assertEquals(mapOf("waiting" to 2, "uploading" to 0, "uploaded" to 0, "failed" to 0), counts())

        val delivery = JSONObject(bridge.setAlbumDeliveryMode("album-auto", "Auto", true, config))
        assertTrue(delivery.toString(), delivery.getBoolean("ok") && delivery.getBoolean("enabled"))
        // This wait gets a larger limit than the default, because both uploads must finish before
        // the condition holds.
        idleUntil(90_000) { counts()["uploaded"] == 2 }
        assertEquals(mapOf("waiting" to 0, "uploading" to 0, "uploaded" to 2, "failed" to 0), counts())

        val gallery = JSONObject(bridge.getGalleryAutoStatus("album-auto")).getString("id")
        val state = GalleryPublisher.request("GET", "/api/galleries/$gallery/state", GoogleApiStandIn.tokenFor(email, "openid"))
        // The ids the app records as uploaded must equal the gallery's source file ids on the
        // backend.
        assertEquals(ids(JSONArray(bridge.getAutoUploadedFiles("album-auto")), "id"), ids(state.getJSONArray("sourceFiles")))
        assertFalse(JSONObject(bridge.getGalleryAutoStatus("album-auto")).getBoolean("pending"))

        // A new title for the delivered album is published to its gallery.
        assertTrue(JSONObject(bridge.setAlbumDeliveryMode("album-auto", "Auto", true, JSONObject(config).put("title", "Renamed").toString())).getBoolean("ok"))
        idleUntil(30_000) { !JSONObject(bridge.getGalleryAutoStatus("album-auto")).getBoolean("pending") }
        val galleries = GalleryPublisher.request("GET", "/api/galleries", GoogleApiStandIn.tokenFor(email, "openid")).getJSONArray("galleries")
        assertEquals("Renamed", galleries.getJSONObject(0).getString("title"))
    }

    @Test
    fun anotherAccountsAlbumIsRefused() {
        signInOwner()
        assertTrue(JSONObject(bridge.setAutoUploadMode("album-auto", "Auto", false)).getBoolean("ok"))
        assertTrue(JSONObject(bridge.registerPublishedGallery(JSONObject(config).put("existingId", "c".repeat(48)).toString())).getBoolean("ok"))

        // After the switch of account, every call on the owner's album is refused, and its status
        // reads as not configured.
        signInAs("delivery.other@example.com")
        assertFalse(JSONObject(bridge.setAutoUploadMode("album-auto", "Auto", false)).getBoolean("ok"))
        assertFalse(JSONObject(bridge.setGalleryAutoSync("album-auto", true)).getBoolean("ok"))
        assertFalse(JSONObject(bridge.getAutoUploadStatus("album-auto")).getBoolean("configured"))
        // A delivery config must describe the album it is set for.
        assertFalse(JSONObject(bridge.setAlbumDeliveryMode("album-auto", "Auto", true, config.replace("album-auto", "album-b"))).getBoolean("ok"))
    }
}
