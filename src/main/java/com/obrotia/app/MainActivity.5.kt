package com.obrotia.app

import android.accounts.Account
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var web: WebView
    private lateinit var appUpdates: AppUpdates
    private var fileResult: ValueCallback<Array<Uri>>? = null
    private var lastAuthorizationAt = 0L
    private var authorizing = false
    private var guestbookAuthorizing = false
    private var guestbookAuthorizationOwner: String? = null
    private lateinit var drive: DriveSession
    private val cameraSaves = Executors.newSingleThreadExecutor()
    private val guestbookAuthorization: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { activityResult ->
            val owner = guestbookAuthorizationOwner
            guestbookAuthorizing = false
            guestbookAuthorizationOwner = null
            // A cancelled or failed consent makes this call throw or return no token; runCatching
            // turns that into null, so nothing is accepted, and the flags above are already
            // cleared so another attempt can start.
            val token = runCatching { Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(activityResult.data).accessToken }.getOrNull()
            if (owner != null && token != null) GuestbookDrive.acceptAuthorization(owner, token)
        }

    override fun onResume() {
        super.onResume()
        AppSession.setForeground(true)
        requestSmoothRefreshRate()
        // Posting defers the call until the WebView is ready; the destroyed and trusted-URL checks
        // run inside because the activity or page may change before it runs.
        if (::web.isInitialized) web.post {
            if (!isDestroyed && trusted(web.url.orEmpty())) {
                web.evaluateJavascript("window.resumeObrotiaCamera?.()", null)
            }
        }
        if (::appUpdates.isInitialized) appUpdates.check()
        // Re-authorize Drive once the last authorization is older than 40 minutes.
        if (::drive.isInitialized && lastAuthorizationAt > 0 && System.currentTimeMillis() - lastAuthorizationAt > 40 * 60_000 && !authorizing) authorizeDrive(null, null, false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) requestSmoothRefreshRate() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) web.evaluateJavascript("window.onNativeUsbAttached?.()", null)
    }

    override fun onPause() {
        // The page's camera is paused before super.onPause, only on a trusted page, so it is not
        // left running in the background.
        if (::web.isInitialized && trusted(web.url.orEmpty())) web.evaluateJavascript("window.pauseObrotiaCamera?.()", null)
        super.onPause()
    }

    override fun onStop() {
        AppSession.setForeground(false)
        if (PhotoRuntime.available() && (PhotoRuntime.hasReceiverWork() || PhotoRuntime.hasUploadWork()))
            // A failure to start the service is ignored so onStop still reaches super.onStop.
            runCatching { PhotoWorkService.start(this, PhotoRuntime.hasReceiverWork()) }
        super.onStop()
    }

    override fun onDestroy() {
        cameraSaves.shutdown()
        if (::appUpdates.isInitialized) appUpdates.close()
        PhotoRuntime.detach(this)
        // Answering the pending file chooser with null cancels it. The bridge is removed before
        // destroy so the page cannot call into a dead activity.
        fileResult?.onReceiveValue(null); fileResult = null; web.removeJavascriptInterface("ObrotiaNative"); web.stopLoading(); web.destroy()
        super.onDestroy()
    }

    inner class NativeBridge {
        /**
         * Errors go back to the page as JSON with ok false instead of being thrown across the
         * bridge.
         */
        @JavascriptInterface fun queueBoothSession(payload: String): String = runCatching {
            if (!cameraAllowed()) error("Check failed.")
            JSONObject().put("ok", true).put("id", BoothCloudQueue.enqueue(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), payload)).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "เตรียมส่ง Photo Booth ไม่สำเร็จ").toString() }

        @JavascriptInterface fun getBoothCloudStatus(id: String): String = runCatching {
            if (!cameraAllowed()) error("Check failed.")
            BoothCloudQueue.status(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id).toString()
        }.getOrElse { JSONObject().put("state", "failed").put("error", it.message).toString() }

        @JavascriptInterface fun getBoothGalleries(): String = runCatching {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            BoothCloudQueue.refreshGalleries(subject); BoothCloudQueue.galleries(subject).toString()
        }.getOrElse { "[]" }

        /**
         * The body runs on the UI thread, where the launcher and the authorizing flags are used.
         * The page gets no return value; the result arrives through GuestbookDrive or cloudError.
         */
        @JavascriptInterface fun connectGuestbookDrive() = runOnUiThread {
            if (!cameraAllowed() || guestbookAuthorizing) return@runOnUiThread
            val subject = drive.currentSubject() ?: return@runOnUiThread; val email = drive.currentEmail() ?: return@runOnUiThread
            // The flag is set before the async request so repeated taps are ignored until it
            // finishes.
            guestbookAuthorizing = true; guestbookAuthorizationOwner = subject
            val request = AuthorizationRequest.builder().setAccount(Account(email, "com.google")).setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file"), Scope("openid"), Scope("https://www.googleapis.com/auth/userinfo.email"))).build()
            Identity.getAuthorizationClient(this@MainActivity).authorize(request).addOnSuccessListener { result ->
                if (isDestroyed || drive.currentSubject() != subject || !cameraAllowed()) { guestbookAuthorizing = false; guestbookAuthorizationOwner = null; return@addOnSuccessListener }
                // When consent UI is needed, the flags stay set until the launcher callback clears
                // them.
                if (result.hasResolution()) guestbookAuthorization.launch(IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build())
                else { guestbookAuthorizing = false; guestbookAuthorizationOwner = null; result.accessToken?.let { GuestbookDrive.acceptAuthorization(subject, it) } }
            }.addOnFailureListener { guestbookAuthorizing = false; guestbookAuthorizationOwner = null; cloudError("ไม่สามารถขอสิทธิ์ Drive ได้ กรุณาลองใหม่") }
        }

        @JavascriptInterface fun getGuestbookGallery(album: String): String = runCatching {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            JSONObject().put("connection", GuestbookDrive.connectionStatus(subject)).put("local", GuestbookDrive.rows(subject)).put("cloud", GuestbookDrive.cloud(subject, album)).toString()
        }.getOrElse { "{}" }
        /**
         * Failures here give the page false, an empty object or an ok-false reply, never an
         * exception.
         */
        @JavascriptInterface fun beginGuestbookVideo(payload: String): String = runCatching { JSONObject().put("ok", true).put("id", GuestbookDrive.begin(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), payload)).toString() }.getOrElse { JSONObject().put("ok", false).put("message", it.message).toString() }
        @JavascriptInterface fun appendGuestbookVideo(id: String, offset: Long, data: String): Boolean = runCatching { GuestbookDrive.append(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id, offset, data) }.getOrElse { false }
        @JavascriptInterface fun commitGuestbookVideo(id: String): Boolean = runCatching { GuestbookDrive.commit(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id) }.getOrElse { false }
        @JavascriptInterface fun retryGuestbookVideos() { drive.currentSubject()?.let { runCatching { GuestbookDrive.retry(it) } } }
        @JavascriptInterface fun removeIncompleteGuestbook(id: String): Boolean = runCatching { GuestbookDrive.removeIncomplete(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id) }.getOrElse { false }

    }

    companion object
}
