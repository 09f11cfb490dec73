/*
 * Checks that MainActivity's WebView loads the bundled page, exposes the ObrotiaNative bridge, and
 * keeps both navigation and subresource loads inside the app. It does this by feeding hand-built
 * requests to the WebView's client. It also checks that a back press goes to the page's script
 * instead of closing the activity.
 */
package com.obrotia.app

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A minimal request in which only the URL varies. It is a main-frame GET with no gesture and
     * no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun shellLoadsThePageAndKeepsItInside() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is expected to be the first child of the content view.
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val shell = shadowOf(web)
        assertEquals(MainActivity.ASSET_URL, shell.lastLoadedUrl)
        assertNotNull(shell.getJavascriptInterface("ObrotiaNative"))
        val client = shell.webViewClient

        // Returning true means the client takes the navigation, so the outside page is never
        // loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")))
        assertFalse(client.shouldOverrideUrlLoading(web, request(MainActivity.ASSET_URL)))
        // Returning null lets the WebView load the bundled asset as usual. A path that climbs out
        // with ".." and a script from outside both get a 403 response.
        assertNull(client.shouldInterceptRequest(web, request("file:///android_asset/themes.css")))
        for (blocked in listOf("file:///android_asset/../secret.js", "https://example.com/tracker.js")) {
            assertEquals(403, client.shouldInterceptRequest(web, request(blocked))!!.statusCode)
        }
        // Nobody is signed in, so uploaded photos are refused.
        val photo = client.shouldInterceptRequest(
            web, request("https://obrotia-local.invalid/uploaded-photo?photoId=p&albumId=a"))!!
        assertEquals(403, photo.statusCode)

        activity.onBackPressedDispatcher.onBackPressed()
        // The back press is passed to the page as this script, and the activity stays open.
        assertEquals("window.handleAndroidBack?.() === true", shell.lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
    }
}
