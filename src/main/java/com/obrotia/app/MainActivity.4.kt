package com.obrotia.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    internal lateinit var web: WebView
    private lateinit var drive: DriveSession
    private lateinit var usbCamera: UsbCameraImporter
    private lateinit var googleAccountPicker: ActivityResultLauncher<Intent>
    private lateinit var googleAuthorization: ActivityResultLauncher<IntentSenderRequest>
    private var driveAlbum: String? = null
    private var driveTitle: String? = null
    private var authorizing = false
    private var replaceAppSession = false
    private var choosingGoogleAccount = false
    private var lastAuthorizationAt = 0L
    private var loginGateVisible = false

    companion object {
        private const val APP_URL = "file:///android_asset/index.html"
    }

    private fun cloudEventListener(activity: MainActivity, event: JSONObject) {
        activity.runOnUiThread { handleCloudEvent(activity, event) }
    }

    private fun handleCloudEvent(activity: MainActivity, payload: JSONObject) {
        if (activity.isDestroyed) return
        if (payload.optString("type") in listOf("connected", "stage")) {
            activity.loginGateVisible = false
            // This is written synchronously so a later authorizeDrive can fall back to lastEmail
            // straight away.
            activity.getSharedPreferences("obrotia_account", MODE_PRIVATE).edit()
                .putString("lastEmail", payload.optString("email"))
                .putString("lastSub", payload.optString("sub"))
                .putString("lastName", payload.optString("name"))
                .commit()
        }
        // The session is gone: stop every background import tied to it
        if (payload.optString("type") in listOf("accessExpired", "sessionRevoked", "sessionOffline")) {
            // Only a revoked session brings back the login gate. Expired or offline sessions still
            // stop imports but leave the page as it is.
            if (payload.optString("type") == "sessionRevoked") activity.loginGateVisible = true
            if (activity::usbCamera.isInitialized) activity.usbCamera.stop()
            activity.stopService(Intent(activity, FtpService::class.java))
            activity.stopService(Intent(activity, FolderPhotoService::class.java))
        }
        activity.web.evaluateJavascript("window.onNativeCloudEvent?.($payload)", null)
        if (payload.optString("type") == "authorizationRefresh" && AppSession.hasSavedSession()) {
            activity.authorizeDrive(null, null, false)
        }
        // An error while disconnected, with a saved session, starts the background restore loop.
        if (payload.optString("type") == "error" &&
            !activity.drive.status().optBoolean("connected") &&
            AppSession.hasSavedSession()
        ) activity.scheduleAccountRestore()
    }

    private fun usbEventListener(activity: MainActivity, event: JSONObject) {
        activity.runOnUiThread { handleUsbEvent(activity, event) }
    }

    private fun handleUsbEvent(activity: MainActivity, payload: JSONObject) {
        // USB events reach the page only while it is the bundled app page.
        if (!activity.isDestroyed && activity::web.isInitialized && activity.trusted(activity.web.url.orEmpty())) {
            activity.web.evaluateJavascript("window.onNativeUsbEvent?.($payload)", null)
        }
    }

    private fun appUpdateListener(activity: MainActivity, event: JSONObject) {
        activity.runOnUiThread { handleAppUpdate(activity, event) }
    }

    private fun handleAppUpdate(activity: MainActivity, payload: JSONObject) {
        if (!activity.isDestroyed && activity::web.isInitialized && activity.trusted(activity.web.url.orEmpty())) {
            activity.web.evaluateJavascript("window.onNativeAppUpdate?.($payload)", null)
        }
    }

    private fun applyContentInsets(activity: MainActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val safe = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
        )
        // This is an extra 8dp gap below the top inset, truncated to whole pixels. For example, at
        // density 2.625 it is 21 px, so the top margin is the status bar height plus 21.
        val extra = (8 * activity.resources.displayMetrics.density).toInt()
        val params = view.layoutParams as FrameLayout.LayoutParams
        // Reassigning layoutParams requests a new layout, so margins are only set when they
        // change. This avoids repeated relayouts on identical insets.
        if (params.leftMargin == safe.left && params.topMargin == safe.top + extra &&
            params.rightMargin == safe.right && params.bottomMargin == safe.bottom
        ) return insets
        params.setMargins(safe.left, safe.top + extra, safe.right, safe.bottom)
        view.layoutParams = params
        return insets
    }

    private fun applySystemBars(theme: String) {
        val (statusColor, navigationColor) = when (theme) {
            "ivory" -> "#fffaf2" to "#fffaf2"
            "linen" -> "#1b1712" to "#272017"
            "lotus" -> "#071525" to "#12263b"
            "sunset" -> "#1b100b" to "#321e16"
            "orchid" -> "#1d0d22" to "#301536"
            "sakura" -> "#161319" to "#2a242d"
            "burgundy" -> "#240b13" to "#35111d"
            "thai" -> "#1b1112" to "#301c1d"
            "forest" -> "#07170e" to "#102a1b"
            "auth" -> "#f6efe4" to "#f6efe4"
            else -> "#061b2c" to "#103447"
        }
        window.statusBarColor = Color.parseColor(statusColor)
        window.navigationBarColor = Color.parseColor(navigationColor)
        // The content background matches the status bar, so the area left by the inset margins
        // blends with the bar.
        findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor(statusColor))
        val controller = WindowCompat.getInsetsController(window, web)
        // Dark status and navigation icons are used only for the two light themes.
        controller.isAppearanceLightStatusBars = theme == "ivory" || theme == "auth"
        controller.isAppearanceLightNavigationBars = theme == "ivory" || theme == "auth"
    }

    private fun launchFtp(albumId: String) {
        // Without a signed-in subject, no FTP service is started.
        val ownerSub = drive.currentSubject() ?: return
        runCatching {
            startForegroundService(
                Intent(this, FtpService::class.java)
                    .putExtra("albumId", albumId)
                    .putExtra("ownerSub", ownerSub)
                    .putExtra("ownerEmail", drive.currentEmail())
                    .putExtra("leaseMs", drive.remainingLeaseMs())
            )
        }.onFailure { FtpService.setLastEvent("Cannot start FTP: ${it.message}") }
        // A failure to start background photo work is ignored here.
        runCatching { PhotoWorkService.start(this, true) }
    }

    private fun chooseGoogleAccount() {
        // This blocks a second picker while one is open or authorization runs, and only the
        // bundled page may open it.
        if (choosingGoogleAccount || authorizing || !trusted(web.url.orEmpty())) return
        choosingGoogleAccount = true
        authStep("choosing")
        runCatching {
            googleAccountPicker.launch(AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google"), null, null, null, null
            ))
        }.onFailure { error ->
            choosingGoogleAccount = false
            cloudError("เปิดหน้าต่างเลือกบัญชี Google ไม่ได้: ${error.message}")
        }
    }

    private fun authStep(step: String) {
        if (!isDestroyed) web.evaluateJavascript("window.onNativeAuthStep?.(${JSONObject().put("step", step)})", null)
    }

    private fun authorizeDrive(albumId: String? = null, title: String? = null, interactive: Boolean = true, account: Account? = null) {
        // Only one authorization may run at a time. Every callback branch below clears the flag,
        // except the one that launches the consent screen.
        if (authorizing) return
        // Malformed album ids are dropped before any state changes, so a rejected call never
        // leaves authorizing stuck at true. Accepted ids are 1 to 100 characters of letters,
        // digits, underscore or hyphen.
        if (albumId != null && !Regex("[A-Za-z0-9_-]{1,100}").matches(albumId)) return
        driveAlbum = albumId
        driveTitle = title
        authorizing = true
        // Replacing the app session is requested only when an account was picked explicitly.
        // Restores and refreshes keep the existing session.
        replaceAppSession = account != null
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(
                listOf(
                    Scope("openid"),
                    Scope("https://www.googleapis.com/auth/userinfo.email"),
                    Scope("https://www.googleapis.com/auth/userinfo.profile")
                )
            )
            .apply {
                if (account != null) {
                    setAccount(account)
                } else {
                    // Fall back to the signed-in or last used Google account
                    val preferredEmail = drive.currentEmail()
                        ?: getSharedPreferences("obrotia_account", MODE_PRIVATE).getString("lastEmail", null)
                    if (preferredEmail != null) setAccount(Account(preferredEmail, "com.google"))
                }
            }
            .build()
        Identity.getAuthorizationClient(this).authorize(request)
            .addOnSuccessListener { result ->
                if (isDestroyed) return@addOnSuccessListener
                if (result.hasResolution()) {
                    if (interactive) {
                        // The page shows auth steps only for plain sign-in, not for album-bound
                        // authorization.
                        if (albumId == null) authStep("consent")
                        googleAuthorization.launch(
                            IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build()
                        )
                    } else {
                        // A background restore cannot show consent UI. It reports the step to the
                        // page and retries later instead.
                        authorizing = false
                        authStep("restoreConsent")
                        scheduleAccountRestore()
                    }
                    return@addOnSuccessListener
                }
                authorizing = false
                val accessToken = result.accessToken
                if (accessToken != null) {
                    if (interactive && albumId == null) authStep("verifying")
                    // This records when access was last granted successfully.
                    lastAuthorizationAt = System.currentTimeMillis()
                    drive.authorized(accessToken, albumId, title, replaceAppSession)
                } else if (interactive) {
                    cloudError("Google did not return access permission")
                } else {
                    authStep("restoreRetry")
                    scheduleAccountRestore()
                }
            }
            .addOnFailureListener { error ->
                authorizing = false
                if (interactive) {
                    cloudError("Google connection failed. Check Android OAuth client and consent: ${error.message}")
                } else {
                    authStep("restoreRetry")
                    scheduleAccountRestore()
                }
            }
    }

    private fun scheduleAccountRestore() {
        // Each failed silent attempt schedules another, so retries repeat every 10 seconds. They
        // continue until the drive connects, the saved session is gone or the activity is
        // destroyed.
        web.postDelayed({ restoreAccountIfNeeded(this) }, 10_000)
    }

    private fun restoreAccountIfNeeded(activity: MainActivity) {
        // These checks end the retry loop.
        if (activity.isDestroyed || !AppSession.hasSavedSession()) return
        if (!activity.drive.status().optBoolean("connected")) activity.authorizeDrive(null, null, false)
    }

    private fun startFolder(album: String, uri: Uri, subject: String, source: String = "PhoneFolder", previousTree: String? = null) {
        // The running folder service is stopped before the new one starts, so only the new tree
        // and album are imported.
        stopService(Intent(this, FolderPhotoService::class.java))
        ContextCompat.startForegroundService(
            this,
            Intent(this, FolderPhotoService::class.java)
                .putExtra("albumId", album)
                .putExtra("ownerSub", subject)
                .putExtra("tree", uri.toString())
                .putExtra("source", source)
                .putExtra("previousTree", previousTree)
        )
        PhotoWorkService.start(this, true)
    }

    private fun cloudError(message: String) {
        if (!isDestroyed) {
            web.evaluateJavascript("window.onNativeCloudEvent?.(${JSONObject().put("type", "error").put("message", message)})", null)
        }
    }

    // Only the bundled app page may talk to the native side
    private fun trusted(url: String) = url.substringBefore('#') == APP_URL

    private fun requestSmoothRefreshRate() {
        runCatching {
            val display = window.decorView.display ?: return
            val currentMode = display.mode
            // Only modes with the current resolution are considered, so just the refresh rate
            // changes. If none match, the current rate is kept.
            val fastestMode = display.supportedModes
                .filter {
                    it.physicalWidth == currentMode.physicalWidth &&
                        it.physicalHeight == currentMode.physicalHeight
                }
                .maxOfOrNull { it.refreshRate }
                ?: currentMode.refreshRate
            val attributes = window.attributes
            // Window attributes are reassigned only when the preferred rate actually differs.
            if (attributes.preferredRefreshRate != fastestMode) {
                attributes.preferredRefreshRate = fastestMode
                window.attributes = attributes
            }
        }
    }

}
