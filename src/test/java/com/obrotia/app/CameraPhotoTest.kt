package com.obrotia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import com.obrotia.stubs.BackendStandIn
import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(ObrotiaTestRunner::class)
class CameraPhotoTest {
    private val activity = freshPhotoRuntime().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val bridge = activity.bridge
    private val album = "album-camera"

    private class Ask(private val from: String, private val wanted: Array<String>) : PermissionRequest() {
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    // The page's getUserMedia request as the WebView hands it to the app.
    private fun ask(vararg resources: String, from: String = MainActivity.ASSET_URL) =
        Ask(from, arrayOf(*resources)).also { shadowOf(activity.web).webChromeClient.onPermissionRequest(it) }.answer

    private fun signInPaid(email: String, admin: Boolean = false) {
        BackendStandIn.setPaid(GoogleApiStandIn.subjectFor(email), 3_600_000L)
        signInAs(email, admin)
    }

    private fun inbox() = JSONArray(bridge.getFtpInbox()).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }

    @Test
    fun aCameraPhotoLandsInTheInboxAndReachesTheGallery() {
        val email = "camera.owner@example.com"
        signInPaid(email)
        val request = UUID.randomUUID().toString()
        assertTrue(JSONObject(bridge.queueCameraPhoto(album, request, Base64.getEncoder().encodeToString(testJpeg()))).getBoolean("ok"))
        idleUntil { shadowOf(activity.web).lastEvaluatedJavascript.orEmpty().let { "camera-receipt-saved" in it && request in it } }
        val receipt = JSONObject(shadowOf(activity.web).lastEvaluatedJavascript.substringAfter("{detail:").removeSuffix("}))"))
        assertTrue(receipt.toString(), receipt.getBoolean("ok"))
        val id = receipt.getString("receiptId")
        val row = inbox().single { it.getString("id") == id }
        assertEquals("MobileCamera", row.getString("source"))
        assertEquals(album, row.getString("albumId"))

        val sent = JSONObject(bridge.sendCameraReceipt(album, id))
        assertTrue(sent.toString(), sent.getBoolean("ok"))
        fun status() = JSONObject(bridge.getAlbumPhotoStatuses(album, "[\"ftp_$id\"]")).getJSONObject("photos").getJSONObject("ftp_$id")
        idleUntil(60_000) { status().getString("driveState") == "uploaded" }
        val gallery = JSONObject(bridge.getGalleryAutoStatus(album)).getString("id")
        val state = GalleryPublisher.request("GET", "/api/galleries/$gallery/state", GoogleApiStandIn.tokenFor(email, "openid"))
        assertEquals(listOf(status().getString("driveId")), List(state.getJSONArray("sourceFiles").length()) { state.getJSONArray("sourceFiles").getString(it) })
    }

    @Test
    fun theCameraIsGrantedOnlyToTheBundledPageAndAnAllowedSession() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        signInAs("camera.unpaid@example.com")
        assertEquals("denied", ask(video))

        signInPaid("camera.paid@example.com")
        assertEquals("granted", ask(video))
        assertEquals("denied", ask(video, from = "https://example.com/"))
        assertEquals("denied", ask(video, audio))

        signInPaid("camera.admin@example.com", admin = true)
        assertEquals("granted", ask(video, audio))
    }

    @Test
    fun aFourthPhotoWhileThreeWaitIsRefused() {
        signInPaid("camera.busy@example.com")
        // A full-size noise JPEG takes far longer to save than the four calls take to queue.
        val photo = Base64.getEncoder().encodeToString(testJpeg(2400, 1600))
        val answers = List(4) { JSONObject(bridge.queueCameraPhoto(album, UUID.randomUUID().toString(), photo)) }
        assertEquals(listOf(true, true, true, false), answers.map { it.getBoolean("ok") })
        idleUntil(60_000) { inbox().size == 3 }
    }

    /** A GIF89a (ImageIO) of [frames] frames [width]×20 px, each shown for 1/10 s. */
    private fun gif(width: Int, frames: Int = 3): ByteArray = ByteArrayOutputStream().also { out ->
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        writer.output = ImageIO.createImageOutputStream(out)
        writer.prepareWriteSequence(null)
        repeat(frames) { frame ->
            val image = BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB).apply { setRGB(frame, frame, 0xff8040) }
            val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null)
            val tree = metadata.getAsTree(metadata.nativeMetadataFormatName) as IIOMetadataNode
            (tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode).setAttribute("delayTime", "10")
            metadata.setFromTree(metadata.nativeMetadataFormatName, tree)
            writer.writeToSequence(IIOImage(image, null, metadata), null)
        }
        writer.endWriteSequence()
        writer.output.let { (it as javax.imageio.stream.ImageOutputStream).close() }
    }.toByteArray()

    @Test
    fun anAdminsBoothGifIsSavedWhereTheyChoose() {
        signInAs("booth.admin@example.com", admin = true)
        assertFalse(JSONObject(bridge.saveBoothGif(album, Base64.getEncoder().encodeToString(gif(481)))).getBoolean("ok"))
        val bytes = gif(120)
        val queued = JSONObject(bridge.saveBoothGif(album, Base64.getEncoder().encodeToString(bytes)))
        assertTrue(queued.toString(), queued.getBoolean("ok"))
        val target = File(activity.cacheDir, "booth.gif")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("saved:true"))
        assertArrayEquals(bytes, target.readBytes())
    }
}
