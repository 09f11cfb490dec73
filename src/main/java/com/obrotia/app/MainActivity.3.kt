package com.obrotia.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import java.io.ByteArrayInputStream

class MainActivity : ComponentActivity() {
    private lateinit var web: WebView
    private var fileResult: ValueCallback<Array<Uri>>? = null
    private var pendingCameraPermission: PermissionRequest? = null
    private var restoreRequested = false
    private lateinit var drive: DriveSession
    private lateinit var appUpdates: AppUpdates
    private var driveAlbum: String? = null
    private var driveTitle: String? = null
    private var replaceAppSession = false
    private var loginGateVisible = false
    private var usbCamera: UsbCameraImporter? = null
    private var pickerMime = "image/jpeg"
    private val cameraPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            val request = pendingCameraPermission
            pendingCameraPermission = null
            // A null request means a newer or cancelled prompt already cleared it, so nothing is
            // answered. Granting needs every requested runtime permission; one refusal denies the
            // whole WebView request.
            if (request != null && granted.values.all { it }) request.grant(request.resources) else request?.deny()
        }
    private val picker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            fileResult?.onReceiveValue(uri?.let { arrayOf(it) })
            fileResult = null
        }

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These values come back after recreation. On a first launch they default to false and
        // null.
        replaceAppSession = savedInstanceState?.getBoolean("replaceAppSession") == true
        driveAlbum = savedInstanceState?.getString("driveAlbum")
        driveTitle = savedInstanceState?.getString("driveTitle")
        AutoUploadManager.init(applicationContext)
        PhotoRuntime.attach(applicationContext, this,
            { event ->
                web.evaluateJavascript("window.onNativeCloudEvent?.($event)", null)
            },
            { event ->
                web.evaluateJavascript("window.onNativeCameraEvent?.($event)", null)
            })
        drive = PhotoRuntime.drive
        usbCamera = PhotoRuntime.usb
        appUpdates = AppUpdates(this) { event ->
            web.evaluateJavascript(
                "window.onNativeUpdateEvent?.(${JSONObject.quote(event.toString()).replace("</", "<\\/")})",
                null,
            )
        }
        web = WebView(this).apply {
            setBackgroundColor(Color.rgb(246, 239, 228))
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(web)
        applySystemBars("auth")
        ViewCompat.setOnApplyWindowInsetsListener(web) { view, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top padding stays 0 so the page draws under the status bar, while the side and
            // bottom bars still inset it.
            view.setPadding(safe.left, 0, safe.right, safe.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(web)
        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
            0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        )
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        web.addJavascriptInterface(NativeBridge(), "ObrotiaNative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                // Returning true cancels navigation, so the WebView never leaves trusted URLs.
                return !trusted(url)
            }

            override fun onPageFinished(v: WebView, url: String) {
                super.onPageFinished(v, url)
                // The update check runs on every trusted page load. The session restore below runs
                // once per activity instance, because restoreRequested is not saved in the Bundle.
                if (trusted(url)) appUpdates.check()
                if (!trusted(url) || restoreRequested) return
                restoreRequested = true
                val connected = PhotoRuntime.connectedEvent()
                if (connected != null) {
                    loginGateVisible = false
                    web.evaluateJavascript(
                        "window.onNativeCloudEvent?.($connected)", null)
                    // If Drive is already connected but no authorization is saved for this
                    // subject, the interactive flow runs to store one.
                    if (SavedGoogleAuthorization.read(
                            applicationContext, AppSession.savedSubject()) == null) {
                        authorizeDrive(null, null, false)
                    }
                    return
                }
                // A restore is attempted only when a saved session and a remembered email both
                // exist. Otherwise the page keeps its own sign-in.
                if (!AppSession.hasSavedSession()) return
                if (getSharedPreferences("obrotia_account", Context.MODE_PRIVATE)
                        .getString("lastEmail", null) == null) return
                authStep("restoring")
                val saved = SavedGoogleAuthorization.read(
                        applicationContext,
                        AppSession.savedSubject(),
                    )
                if (saved != null) {
                    drive.authorized(saved.getString("token"), null, null, false)
                    // After 4 seconds, isDestroyed guards against touching a finished activity.
                    web.postDelayed({
                        // Fall back to an interactive authorization if the silent restore did not connect.
                        if (!isDestroyed && !drive.status().optBoolean("connected")) {
                            authorizeDrive(null, null, false)
                        }
                    }, 4_000)
                    return
                }
                authorizeDrive(null, null, false)
            }

            override fun shouldInterceptRequest(
                v: WebView, req: WebResourceRequest
            ): WebResourceResponse? {
                val url = req.url.toString()
                // Uploaded photos are served to the page through a reserved local host.
                if (req.url.scheme == "https" &&
                    req.url.host == "obrotia-local.invalid") {
                    // Any failure here answers with an empty 403, including a wrong method or
                    // path, no signed-in subject, or an open error. require throws, and
                    // runCatching catches it. Missing query parameters arrive as "" rather than
                    // null.
                    return runCatching {
                        require(req.method == "GET" && req.url.path == "/uploaded-photo")
                        val subject = drive.currentSubject()
                            ?: error("Sign in first")
                        val photoId = req.url.getQueryParameter("photoId").orEmpty()
                        val albumId = req.url.getQueryParameter("albumId").orEmpty()
                        WebResourceResponse(
                            "image/jpeg",
                            null,
                            200,
                            "OK",
                            mapOf("Cache-Control" to "no-store"),
                            drive.openUploadedPhoto(photoId, albumId, subject),
                        )
                    }.getOrElse {
                        WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            403,
                            "Unavailable",
                            mapOf("Cache-Control" to "no-store"),
                            ByteArrayInputStream(ByteArray(0)),
                        )
                    }
                }
                // An existing asset with a plain path and no ".." loads normally, because
                // returning null lets the WebView fetch it. Other URLs fall through to the
                // exact-match list and then get an empty 403.
                val assetPath = url.removePrefix("file:///android_asset/")
                if (url.startsWith("file:///android_asset/") &&
                    !assetPath.contains("..") &&
                    assetPath.matches(Regex("[A-Za-z0-9_./-]+")) &&
                    runCatching { assets.open(assetPath).use { true } }.getOrDefault(false)
                )
                    return null
                val allowedLegacyVendor = url == "file:///android_asset/qrcode.min.js"
                val allowedThemeAsset = Regex(
                    "^file:///android_asset/theme-art/[a-z0-9-]+\\.(png|svg)$",
                ).matches(url)
                val allowedShell = trusted(url) ||
                    allowedLegacyVendor ||
                    url == "file:///android_asset/themes.css" ||
                    url == "file:///android_asset/native-adapter.js" ||
                    url == "file:///android_asset/upload-cleanup.js" ||
                    url ==
                    "file:///android_asset/minimal-ui.css" ||
                    url ==
                    "file:///android_asset/editorial-themes.css" ||
                    url ==
                    "file:///android_asset/reference-fidelity.css" ||
                    url ==
                    "file:///android_asset/auth-login.css" ||
                    url ==
                    "file:///android_asset/account-ui.css" ||
                    url ==
                    "file:///android_asset/account-reference.css" ||
                    url ==
                    "file:///android_asset/fixed-background.css" ||
                    url ==
                    "file:///android_asset/showcase-ui.css" ||
                    url ==
                    "file:///android_asset/showcase-ui.js" ||
                    url ==
                    "file:///android_asset/album-ornament-v1.png" ||
                    url ==
                    "file:///android_asset/album-reference.css" ||
                    url ==
                    "file:///android_asset/account-ui.js" ||
                    url ==
                    "file:///android_asset/auth-background.png" ||
                    url ==
                    "file:///android_asset/locales-ui.js" ||
                    allowedThemeAsset
                if (allowedShell) return null
                return WebResourceResponse(
                    "text/plain", "UTF-8", 403, "Blocked", mapOf(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only the local shell may request camera or microphone access;
                // everything else is denied.
                runOnUiThread {
                    // Both conditions are required: the current page must be trusted, and the
                    // requesting origin must use the file scheme.
                    val originOk = trusted(web.url ?: "") &&
                        request.origin.scheme == "file"
                    val requested = request.resources
                    if (originOk && cameraMediaAllowed(requested) &&
                        requested.isNotEmpty() &&
                        requested.all { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                    ) {
                        // For example, [VIDEO_CAPTURE, AUDIO_CAPTURE] becomes [CAMERA,
                        // RECORD_AUDIO]. distinct() keeps each permission once.
                        val runtimePermissions = requested.map {
                            if (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                                Manifest.permission.RECORD_AUDIO
                            } else {
                                Manifest.permission.CAMERA
                            }
                        }.distinct().toTypedArray()
                        val missing = runtimePermissions.filter {
                            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                        }
                        if (missing.isEmpty()) {
                            request.grant(request.resources)
                        } else {
                            // Only one request can wait on the system dialog. The older one is
                            // denied so its page is not left waiting.
                            pendingCameraPermission?.deny()
                            pendingCameraPermission = request
                            cameraPermission.launch(runtimePermissions)
                        }
                    } else {
                        request.deny()
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // A cancelled request is only forgotten, not denied, since WebView has already
                // dropped it.
                if (pendingCameraPermission == request) pendingCameraPermission = null
            }

            override fun onShowFileChooser(
                v: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // Cancel any stale chooser before remembering the new one.
                fileResult?.onReceiveValue(null)
                fileResult = callback
                val accepted = params.acceptTypes
                // Any JSON accept type wins. A lone "image/png" keeps PNG, and everything else is
                // treated as JPEG.
                pickerMime = when {
                    accepted.any { it.contains("json") } -> "application/json"
                    accepted.size == 1 && accepted[0] == "image/png" -> "image/png"
                    else -> "image/jpeg"
                }
                val mime: Array<String> = if (pickerMime == "application/json") {
                    arrayOf(pickerMime)
                } else {
                    // Image picks also accept octet-stream so files with a generic type can still
                    // be chosen.
                    arrayOf("image/*", "application/octet-stream")
                }
                // launch can throw when no document picker handles the intent. The page then gets
                // a cancel instead of a hung chooser.
                try {
                    picker.launch(mime)
                } catch (_: Exception) {
                    fileResult?.onReceiveValue(null); fileResult = null
                }
                // Returning true means this activity has taken ownership of answering the
                // callback.
                return true
            }

            override fun onJsAlert(v: WebView, url: String, message: String, result: JsResult): Boolean {
                // Dialogs from untrusted pages are cancelled without showing anything. Returning
                // true stops WebView from showing its own dialog.
                if (!trusted(url)) {
                    result.cancel(); return true
                }
                // Every exit resolves the result, including back or outside-tap through the cancel
                // listener. The page's alert call stays blocked until then.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onJsConfirm(v: WebView, url: String, message: String, result: JsResult): Boolean {
                if (!trusted(url)) {
                    result.cancel(); return true
                }
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setNegativeButton("Cancel") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onJsPrompt(
                v: WebView,
                url: String,
                message: String,
                defaultValue: String,
                result: JsPromptResult,
            ): Boolean {
                if (!trusted(url)) {
                    result.cancel(); return true
                }
                // The field starts with the page's default. OK returns the edited text, and Cancel
                // or dismiss returns no value.
                val input = EditText(this@MainActivity).apply { setText(defaultValue) }
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton("OK") { _, _ -> result.confirm(input.text.toString()) }
                    .setNegativeButton("Cancel") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }
        }

        // Back is always handed to the page. This callback never finishes the activity itself.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                web.evaluateJavascript(
                    "window.handleNativeBack?.()", null)
            }
        })
        // The page loads last, after the clients and the bridge are installed, so its first
        // requests and events go through them.
        web.loadUrl("file:///android_asset/index.html")
    }

}
