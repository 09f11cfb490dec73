/*
 * Tests how guestbook videos are staged through the bridge. An admin begins a clip, giving its id,
 * album and total size, appends Base64 chunks at byte offsets, and commits it. The app then
 * uploads the clip until the cloud gallery lists it under its driveId with a matching MD5. Clips
 * that are still staging can be removed, but committed ones cannot. A non-admin gets an empty
 * gallery and cannot begin a clip.
 */
package com.obrotia.app

import android.util.Base64
import com.obrotia.stubs.ObrotiaTestRunner
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(ObrotiaTestRunner::class)
class GuestbookTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge
    // A WebM starts with the EBML header; the rest is filler.
    private val clip = byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte()) + ByteArray(300_000) { (it * 31 + it / 7).toByte() }

    private fun gallery(album: String) = JSONObject(bridge.getGuestbookGallery(album))
    /**
     * The declared size is clip.size, 4 header bytes plus 300 000, and the appends and the commit
     * are measured against it.
     */
    private fun begin(id: String) = JSONObject(bridge.beginGuestbookVideo(
        JSONObject().put("id", id).put("albumId", "wedding-1").put("title", "Wedding").put("size", clip.size).toString()))
    /**
     * NO_WRAP keeps each chunk's Base64 on one line.
     */
    private fun chunk(from: Int, to: Int) = Base64.encodeToString(clip.copyOfRange(from, to), Base64.NO_WRAP)
    /**
     * Gives null once the clip with this id is no longer in the local list.
     */
    private fun local(id: String) = gallery("wedding-1").getJSONArray("local").let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }

    @Test
    fun anAdminsClipStagedInChunksReachesTheCloudGallery() {
        signInAs("guestbook.admin@example.com", admin = true)
        bridge.connectGuestbookDrive()
        // The empty album id is used here only to read the connection state.
        idleUntil { gallery("").optJSONObject("connection")?.optBoolean("connected") == true }

        val id = UUID.randomUUID().toString()
        assertTrue(begin(id).getBoolean("ok"))
        assertTrue(bridge.appendGuestbookVideo(id, 0, chunk(0, 200_000)))
        // A replayed chunk and one past the staged end are refused.
        assertFalse(bridge.appendGuestbookVideo(id, 0, chunk(0, 200_000)))
        assertFalse(bridge.appendGuestbookVideo(id, 250_000, chunk(250_000, clip.size)))
        // Only the offset equal to the bytes staged so far, 200 000, is taken, and this chunk runs
        // to 300 004, the size given to begin.
        assertTrue(bridge.appendGuestbookVideo(id, 200_000, chunk(200_000, clip.size)))
        assertTrue(bridge.commitGuestbookVideo(id))

        // A clip still being staged can be removed; a committed one stays.
        val dropped = UUID.randomUUID().toString()
        assertTrue(begin(dropped).getBoolean("ok") && bridge.appendGuestbookVideo(dropped, 0, chunk(0, 1000)))
        assertTrue(bridge.removeIncompleteGuestbook(dropped))
        assertEquals(null, local(dropped))
        // A committed clip is not incomplete, so removing it answers false.
        assertFalse(bridge.removeIncompleteGuestbook(id))

        idleUntil(60_000) { local(id)?.optString("state") == "uploaded" }
        val driveId = local(id)!!.getString("driveId")
        // The MD5 is written as lowercase two-digit hex so that it can be compared with the cloud
        // video's md5Checksum.
        val md5 = MessageDigest.getInstance("MD5").digest(clip).joinToString("") { "%02x".format(it) }
        idleUntil {
            val videos = gallery("wedding-1").getJSONObject("cloud").getJSONArray("videos")
            (0 until videos.length()).any { videos.getJSONObject(it).let { v -> v.getString("id") == driveId && v.getString("md5Checksum") == md5 } }
        }
    }

    @Test
    fun aNonAdminIsRefused() {
        signInAs("guestbook.guest@example.com")
        bridge.connectGuestbookDrive()
        // A non-admin's gallery answer is an empty JSON object.
        assertEquals("{}", bridge.getGuestbookGallery(""))
        assertFalse(begin(UUID.randomUUID().toString()).getBoolean("ok"))
    }
}
