/*
 * Tests which account sees each photo received over FTP, and what that account can then do with
 * it. The receive helper puts JPEG bytes in a temporary part file inside the inbox's staging
 * folder and commits it under an owner subject. The tests then sign in and act through the
 * activity's bridge, as the page does. They cover listing, chunked reads, drive states,
 * acknowledging, deleting, claiming photos committed with an empty owner, and the checks on album
 * statuses.
 */
package com.obrotia.app

import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(ObrotiaTestRunner::class)
class FtpInboxTest {
    /**
     * freshPhotoRuntime runs inside the let before the activity is built, so PhotoRuntime builds
     * its services for this test's Application instead of keeping the ones from an earlier test.
     */
    private val activity = freshPhotoRuntime().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val bridge = activity.bridge
    private val email = "inbox.owner@example.com"
    /**
     * These subjects are what commit stores as ownerSub, and signInAs(email) later makes owner the
     * signed-in account.
     */
    private val owner = GoogleApiStandIn.subjectFor(email)
    private val other = GoogleApiStandIn.subjectFor("inbox.other@example.com")

    // What FtpService hands the inbox for each JPEG the camera sends.
    private fun receive(ownerSub: String, jpeg: ByteArray, album: String = "album-inbox"): String {
        val inbox = FtpInbox(activity)
        val part = File.createTempFile("receive-", ".part", inbox.staging).apply { writeBytes(jpeg) }
        // The returned id is what every bridge call in these tests takes.
        return inbox.commit(part, "DSC00001.JPG", album, ownerSub)
    }

    /**
     * Every listed row is also checked to belong to owner, so a row from another account fails the
     * test instead of just not being counted.
     */
    private fun inboxIds() = JSONArray(bridge.getFtpInbox()).let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it) }.onEach { assertEquals(owner, it.getString("ownerSub")) }.map { it.getString("id") }
    }

    private fun statuses(vararg photos: String) =
        JSONObject(bridge.getAlbumPhotoStatuses("album-inbox", JSONArray(photos).toString()))

    @Test
    fun receivedPhotosListReadAndLeaveOnlyTheirOwnersInbox() {
        val jpeg = testJpeg(seed = 1)
        val mine = receive(owner, jpeg)
        val theirs = receive(other, testJpeg(seed = 2))
        signInAs(email)

        assertTrue(mine in inboxIds() && theirs !in inboxIds())
        // The test JPEG comes back whole in the Base64 chunk read from offset 0, and a read at
        // offset jpeg.size gives the empty string.
        assertArrayEquals(jpeg, Base64.getDecoder().decode(bridge.readFtpChunk(mine, 0)))
        assertEquals("", bridge.readFtpChunk(mine, jpeg.size.toLong()))

        // A photo the upload marked as sent shows so for its owner only.
        FtpInbox(activity).markDriveState(mine, "uploaded", "local_" + "a".repeat(64))
        // Both photos are marked as uploaded, so the waiting state and empty driveId below show
        // that another owner's marks stay hidden.
        FtpInbox(activity).markDriveState(theirs, "uploaded", "local_" + "b".repeat(64))
        // Status keys are the inbox id with the ftp_ prefix.
        val photos = statuses("ftp_$mine", "ftp_$theirs").getJSONObject("photos")
        assertEquals("uploaded", photos.getJSONObject("ftp_$mine").getString("driveState"))
        assertEquals("waiting", photos.getJSONObject("ftp_$theirs").getString("driveState"))
        assertEquals("", photos.getJSONObject("ftp_$theirs").getString("driveId"))

        // Acknowledging only takes the photo out of the listing; its file stays until
        // deleteFtpPhoto, after which reads give the empty string.
        bridge.acknowledgeFtpPhoto(mine)
        assertFalse(mine in inboxIds())
        bridge.deleteFtpPhoto(mine)
        assertEquals("", bridge.readFtpChunk(mine, 0))
        assertFalse(FtpInbox(activity).file(mine).exists())
    }

    @Test
    fun legacyPhotosWithoutAnOwnerGoToTheClaimingAccount() {
        // An empty owner makes a photo that no account lists until claimLegacyFtpPhotos gives it
        // to the signed-in account, while the photo owned by other stays with other.
        val legacy = receive("", testJpeg(seed = 3))
        val theirs = receive(other, testJpeg(seed = 4))
        signInAs(email)
        assertFalse(legacy in inboxIds())
        bridge.claimLegacyFtpPhotos()
        assertTrue(legacy in inboxIds() && theirs !in inboxIds())
    }

    @Test
    fun statusesNeedAnAccountAndAValidAlbum() {
        // With no account, statuses answer ok false. Signed in, an album id such as ../album is
        // still refused.
        bridge.disconnectGoogleDrive()
        assertFalse(statuses("photo-1").getBoolean("ok"))
        signInAs(email)
        assertTrue(statuses("photo-1").getBoolean("ok"))
        assertFalse(JSONObject(bridge.getAlbumPhotoStatuses("../album", "[]")).getBoolean("ok"))
    }
}
