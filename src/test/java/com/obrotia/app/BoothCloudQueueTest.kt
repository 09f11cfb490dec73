/*
 * Checks that booth sessions queued through the bridge reach a cloud gallery only for an admin
 * account. It also checks that the gallery link has the expected shape and photo count, and that a
 * failed upload is retried into the same gallery.
 */
package com.obrotia.app

import android.util.Base64
import com.obrotia.stubs.BoothRoutes
import com.obrotia.stubs.ObrotiaTestRunner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(ObrotiaTestRunner::class)
class BoothCloudQueueTest {
    private val email = "booth.admin@example.com"
    /**
     * Gallery links end in a 48-character lowercase hex id followed by a slash.
     */
    private val link = Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/")

    /**
     * Each photo is a few bytes, base64 without line wraps, varying only by seed.
     */
    private fun photo(seed: Int) = Base64.encodeToString(byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), seed.toByte()), Base64.NO_WRAP)

    private fun session() = JSONObject().put("albumId", "booth-1").put("title", "Booth night")
        .put("photos", JSONArray().put(photo(1)).put(photo(2))).toString()

    @Test
    fun adminBoothSessionsReachTheirGallery() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        fun state(id: String) = JSONObject(bridge.getBoothCloudStatus(id))

        signInAs(email, admin = false)
        // The same account without admin rights is refused outright.
        assertFalse(JSONObject(bridge.queueBoothSession(session())).getBoolean("ok"))

        signInAs(email, admin = true)
        val queued = JSONObject(bridge.queueBoothSession(session()))
        assertTrue(queued.toString(), queued.getBoolean("ok"))
        val id = queued.getString("id")
        idleUntil { state(id).getString("state") == "uploaded" }
        assertTrue(link.matches(state(id).getString("url")))
        idleUntil { JSONArray(bridge.getBoothGalleries()).length() == 1 }
        val gallery = JSONArray(bridge.getBoothGalleries()).getJSONObject(0)
        assertEquals(state(id).getString("url"), gallery.getString("url"))
        assertEquals(2, gallery.getInt("photos"))

        // failNext(1) drives this session to the failed state, and only retryBoothUpload then
        // brings it to uploaded.
        BoothRoutes.failNext(1)
        val retried = JSONObject(bridge.queueBoothSession(session())).getString("id")
        idleUntil { state(retried).getString("state") == "failed" }
        bridge.retryBoothUpload()
        idleUntil { state(retried).getString("state") == "uploaded" }
        // The retried session for the same album lands at the gallery URL that was already
        // created.
        assertEquals(gallery.getString("url"), state(retried).getString("url"))
    }
}
