package com.obrotia.app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.obrotia.stubs.BackendStandIn
import com.obrotia.stubs.GoogleApiStandIn
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [done] holds. The stand-ins answer on other threads and the app (GMS
 * stand-in listeners, AppSession) hands their results to the main looper.
 */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs [email] in through the app's DriveSession with a stand-in Google token, as an admin or not. */
fun signInAs(email: String, admin: Boolean = false) {
    val subject = GoogleApiStandIn.subjectFor(email)
    BackendStandIn.setAdmin(subject, admin)
    PhotoRuntime.drive.authorized(GoogleApiStandIn.tokenFor(email, "openid", "https://www.googleapis.com/auth/userinfo.email"), null, null, true)
    // The connected event comes once the upload managers hold the account too, as the page sees it.
    idleUntil { PhotoRuntime.connectedEvent()?.optString("sub") == subject && PhotoRuntime.drive.status().optBoolean("isAdmin") == admin }
}

/**
 * Signs [email] in as the page does: connectGoogleDrive opens the system account chooser, the
 * account is picked there and the GMS stand-in authorizes it. Returns the account's subject.
 */
fun MainActivity.signInThroughChooser(email: String): String {
    bridge.connectGoogleDrive()
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
        .putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"))
    idleUntil { JSONObject(bridge.getDriveStatus()).optBoolean("connected") }
    return GoogleApiStandIn.subjectFor(email)
}

/** Collects the cloud events PhotoRuntime hands this activity from now on, as the page receives them. */
fun MainActivity.cloudEvents(): MutableList<JSONObject> {
    val events = java.util.Collections.synchronizedList(ArrayList<JSONObject>())
    PhotoRuntime.attach(this, this, { events += it }, {})
    return events
}

/** The ObrotiaNative bridge of a started MainActivity, as the page sees it. */
val MainActivity.bridge: MainActivity.NativeBridge
    get() = shadowOf(web).getJavascriptInterface("ObrotiaNative") as MainActivity.NativeBridge

/** A real JPEG (ImageIO) of noise drawn from [seed]. */
fun testJpeg(width: Int = 64, height: Int = 48, seed: Int = 0): ByteArray {
    val random = java.util.Random(seed.toLong())
    val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, random.nextInt(0x1000000))
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
}

/**
 * Robolectric gives every test a new Application and data folder, while PhotoRuntime keeps the
 * services it built for the first one it saw. Called before a test builds its MainActivity, the
 * activity builds them for this test's Application, as in one app process.
 */
fun freshPhotoRuntime() = PhotoRuntime::class.java.getDeclaredField("app").run { isAccessible = true; set(null, null) }
