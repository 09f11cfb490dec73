/*
 * Hosts one WebView that runs the bundled page and connects it to native services: the Drive
 * session, Google authorization, saving camera captures, FTP, folder and USB imports, Photo Booth
 * and guestbook files, notifications and app updates. onCreate attaches PhotoRuntime, takes its
 * drive and USB objects, and sets up the WebView. Its clients cancel navigation away from the app
 * page and block most resource loads. The page calls NativeBridge methods and gets JSON strings
 * back, or later gets window callbacks run through evaluateJavascript. Each pending* field carries
 * data from the moment a system picker or dialog is launched until its result callback runs. Most
 * launchers refuse to start while their pending field is still set, so only one operation of that
 * kind is in flight at a time.
 */
package com.obrotia.app

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Movie
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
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
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity owns the WebView, every activity-result launcher and the state that links a launch
 * to its result. Bridge methods and listener callbacks reach it from other threads and post UI
 * work back with runOnUiThread.
 */
@Suppress("SpellCheckingInspection")
class MainActivity : ComponentActivity() {
    /**
     * Shared DriveSession taken from PhotoRuntime in onCreate. Bridge methods use it without
     * checking, while the permission helpers check ::drive.isInitialized first.
     */
    private lateinit var drive: DriveSession
    /**
     * Created in onCreate and destroyed in onDestroy. Listener handlers check ::web.isInitialized
     * because events can arrive before setup finishes.
     */
    internal lateinit var web: WebView
    /**
     * WebView's file chooser callback. It must be answered exactly once, so every path answers it
     * (picker result, launch failure, a newer chooser or onDestroy) and then clears it.
     */
    private var fileResult: ValueCallback<Array<Uri>>? = null
    /**
     * A WebView camera or microphone request that is waiting on the Android runtime permission
     * dialog. A newer request denies it before replacing it.
     */
    private var pendingCameraPermission: PermissionRequest? = null
    /**
     * Album and title for the authorization in flight. They are saved in instance state so the
     * consent result can still pass them to drive.authorized after the activity is recreated.
     */
    private var driveAlbum: String? = null
    private var driveTitle: String? = null
    /**
     * Account subject that started the guestbook Drive authorization. The result is dropped if the
     * signed-in subject differs by then.
     */
    private var guestbookAuthorizationOwner: String? = null
    /**
     * Set while a guestbook authorization runs, so connectGuestbookDrive ignores repeat calls. It
     * is cleared in every success, failure and result branch.
     */
    private var guestbookAuthorizing = false
    /**
     * Owner and bytes held between saveGuestbookVideo and the document-creation result. A non-null
     * video makes later save requests fail until the picker returns.
     */
    private var pendingGuestbookOwner: String? = null
    private var pendingGuestbookVideo: ByteArray? = null

    /**
     * Photo waiting for the user to pick a save location. At most one save can be pending at a
     * time.
     */
    private var pendingPhotoSave: PhotoSave? = null
    /**
     * Stops a second notification permission dialog from launching while one is showing.
     */
    private var notificationPending = false
    /**
     * Only one authorizeDrive flow may run at a time. Each success, failure and consent-result
     * branch resets this flag, otherwise authorization would stay blocked.
     */
    private var authorizing = false
    /**
     * True only when the user picked an account explicitly. drive.authorized receives it, and it
     * survives activity recreation through instance state.
     */
    private var replaceAppSession = false
    /**
     * Makes the session restore in onPageFinished run once per activity instance, even if the page
     * reloads.
     */
    private var restoreRequested = false
    private var choosingGoogleAccount = false
    /**
     * Time of the last token handed to drive.authorized. Zero means none, and onResume uses it to
     * re-authorize after 40 minutes.
     */
    private var lastAuthorizationAt = 0L

    /**
     * Ignores the result map and checks each permission again itself. The WebView request is
     * granted only when every requested resource has its Android permission, the session still
     * allows the media and the page is still the app page. Example: resources [video, audio] need
     * both CAMERA and RECORD_AUDIO to be granted.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val request = pendingCameraPermission
        pendingCameraPermission = null
        // Null when no request was pending, which leaves mediaGranted false and denies nothing.
        val resources: Array<String>? = request?.resources
        val mediaGranted = resources != null && resources.all { resource ->
            val needsAudio = resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            // Every resource other than audio capture is mapped to the CAMERA permission.
            val androidPermission = if (needsAudio) Manifest.permission.RECORD_AUDIO else
                Manifest.permission.CAMERA
            checkSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED
        }
        // The session and the page are checked again because either can change while the system
        // dialog is open.
        if (request == null || !mediaGranted || !cameraMediaAllowed(request.resources) ||
            !trusted(web.url.orEmpty())) request?.deny() else request.grant(request.resources)
    }

    /**
     * Writes the held guestbook video to the document the user created. Cancelling, an account
     * switch or losing admin rights drops the bytes without a message.
     */
    private val guestbookVideoPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("video/webm")
    ) { uri ->
        val bytes = pendingGuestbookVideo
        val owner = pendingGuestbookOwner
        pendingGuestbookVideo = null
        pendingGuestbookOwner = null
        // The pending fields were cleared above, so the bytes are released whether or not the
        // write happens.
        if (uri == null || bytes == null || owner != drive.currentSubject() || !cameraAllowed()) return@registerForActivityResult
        runCatching {
            // A null output stream skips use and hits error(), so it is reported through
            // cloudError like any write failure.
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("เปิดไฟล์ไม่ได้")
        }.onFailure { error ->
            cloudError("บันทึกวิดีโอไม่สำเร็จ: ${error.message}")
        }
    }

    /**
     * Album, subject and source recorded when a folder picker launches. Source defaults to
     * PhoneFolder, and chooseCardReaderFolder switches it to CardReaderFolder.
     */
    private var pendingFolderAlbum: String? = null
    private var pendingFolderSubject: String? = null
    private var pendingFolderSource: String = "PhoneFolder"

    /**
     * Remembers the chosen tree per subject and album, then starts FolderPhotoService on it. The
     * previous tree for the same key goes to the service along with the new one.
     */
    private val folderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val album = pendingFolderAlbum
        val subject = pendingFolderSubject
        val source = pendingFolderSource
        pendingFolderAlbum = null
        pendingFolderSubject = null
        // A cancelled picker returns a null URI. The album and subject were already cleared, so a
        // new folder choice can start.
        if (uri == null || album == null || subject == null) return@registerForActivityResult
        // The account changed while the picker was open, so the tree is neither stored nor started
        // for the wrong owner.
        if (drive.currentSubject() != subject) return@registerForActivityResult
        runCatching {
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // Keeps read access to the tree after the app process restarts, which
            // resumePhoneFolder relies on when it reuses the stored URI.
            contentResolver.takePersistableUriPermission(uri, flags)
            val preferences = getSharedPreferences(scopedDataName("phone_folders"), MODE_PRIVATE)
            // Read before the overwrite so the service can tell a changed folder from the same
            // one.
            val previousTree = preferences.getString("$subject:$album", null)
            // Keys are "subject:album" for the tree and "source:subject:album" for its source.
            // commit writes synchronously, so a resume right after sees the new values.
            preferences.edit()
                .putString("$subject:$album", uri.toString())
                .putString("source:$subject:$album", source)
                .commit()
            startFolder(album, uri, subject, source, previousTree)
        }.onFailure { error ->
            cloudError("เปิดโฟลเดอร์ไม่สำเร็จ: ${error.message}")
        }
    }

    /**
     * Passes the destination URI to drive.saveUploadedPhoto, but only while the account that asked
     * for the save is still signed in.
     */
    private val photoSavePicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("image/jpeg")
    ) { uri ->
        val save = pendingPhotoSave
        pendingPhotoSave = null
        if (uri == null || save == null || drive.currentSubject() != save.owner) return@registerForActivityResult
        drive.saveUploadedPhoto(save.photoId, save.albumId, save.owner, uri)
    }

    /**
     * One worker thread, so queued camera photos are saved one at a time in submission order.
     * onDestroy shuts it down.
     */
    private val cameraSaves = Executors.newSingleThreadExecutor()
    /**
     * Number of camera saves queued or running. queueCameraPhoto keeps it at three or fewer.
     */
    private val pendingCameraSaves = AtomicInteger(0)
    /**
     * Set by onShowFileChooser and read by the picker callback to choose how picked files are
     * checked.
     */
    private var pickerMime = "image/jpeg"

    /**
     * Result of the guestbook Drive consent screen launched from connectGuestbookDrive.
     */
    private val guestbookAuthorization = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        guestbookAuthorizing = false
        val owner = guestbookAuthorizationOwner
        guestbookAuthorizationOwner = null
        if (result.resultCode != RESULT_OK || owner == null) return@registerForActivityResult
        if (drive.currentSubject() != owner || !cameraAllowed()) return@registerForActivityResult
        val granted = runCatching {
            Identity.getAuthorizationClient(this)
                .getAuthorizationResultFromIntent(result.data)
        }
        // A returned token goes to GuestbookDrive for the owner captured at launch. A parse
        // failure is reported as a cloud error instead.
        granted.getOrNull()?.accessToken?.let {
            GuestbookDrive.acceptAuthorization(owner, it)
        }
        granted.exceptionOrNull()?.let {
            cloudError("เชื่อม Drive สำหรับวิดีโออวยพรไม่สำเร็จ")
        }
    }

    /**
     * While true, setSystemBars always applies the auth theme. A connected or stage event clears
     * it, and revocation or disconnect sets it again.
     */
    private var loginGateVisible = true
    private lateinit var usbCamera: UsbCameraImporter
    private lateinit var appUpdates: AppUpdates
    /**
     * Owner subject paired with GIF bytes until the save document is created.
     */
    private var pendingBoothGif: Pair<String, ByteArray>? = null
    private var pendingQrBytes: ByteArray? = null

    /**
     * Only Google accounts are accepted. A cancel or any other account type sends the page back to
     * the ready step.
     */
    private val googleAccountPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        choosingGoogleAccount = false
        val name = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val type = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
        if (result.resultCode != RESULT_OK || name.isNullOrBlank() || type != "com.google") {
            authStep("ready")
            return@registerForActivityResult
        }
        authStep("authorizing")
        // Passing an explicit account makes authorizeDrive set replaceAppSession.
        authorizeDrive(null, null, account = Account(name, type))
    }

    /**
     * Result of the consent screen launched from authorizeDrive. The token goes to
     * drive.authorized with the album, title and replace flag saved before the launch.
     */
    private val googleAuthorization = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        authorizing = false
        if (result.resultCode != RESULT_OK) {
            cloudError("ยังไม่ได้อนุญาต Google Drive สามารถลองอีกครั้งได้")
            return@registerForActivityResult
        }
        val authorized = runCatching {
            Identity.getAuthorizationClient(this)
                .getAuthorizationResultFromIntent(result.data)
        }
        // Elvis chain: a token is used first, then a thrown exception produces a message with its
        // text, and otherwise a generic no-permission message is shown.
        authorized.getOrNull()?.accessToken?.let { token ->
            authStep("verifying")
            // Stamps the time so onResume knows when a silent refresh is due.
            lastAuthorizationAt = System.currentTimeMillis()
            drive.authorized(token, driveAlbum, driveTitle, replaceAppSession)
        } ?: authorized.exceptionOrNull()?.let {
            cloudError("ไม่สามารถขอสิทธิ์ Google Drive ได้: ${it.message}")
        } ?: cloudError("Google ไม่ได้ส่งสิทธิ์การเข้าถึงกลับมา")
    }

    /**
     * Album waiting for the local network permission result before FTP starts.
     */
    private var pendingFtpAlbum: String? = null

    private val localNetworkPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val album = pendingFtpAlbum
        pendingFtpAlbum = null
        if (!granted || album == null) {
            // Recorded where FtpService status reports it, because the page gets no direct reply
            // here.
            FtpService.lastEvent = "Local network permission denied"
            return@registerForActivityResult
        }
        launchFtp(album)
    }

    /**
     * Keeps only picked files whose content matches the expected type: JSON by reported MIME type,
     * PNG by signature, anything else by JPEG start bytes. A file that cannot be read is dropped,
     * and an empty result answers null, as a cancel does.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { list ->
        val accepted = list!!.filter { uri ->
            uri.scheme == "content" && runCatching {
                val mime = contentResolver.getType(uri)
                when (pickerMime) {
                    "application/json" -> mime in listOf("application/json", "text/plain")
                    // PNG files must start with the 8-byte PNG signature
                    "image/png" -> contentResolver.openInputStream(uri)?.use { input ->
                        val bytes = ByteArray(8)
                        // A single read that returns fewer than 8 bytes rejects the file.
                        input.read(bytes) == 8 &&
                            bytes.contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a))
                    } ?: false
                    // anything else is treated as JPEG: SOI marker followed by a marker byte
                    else -> contentResolver.openInputStream(uri)?.use { input ->
                        input.read() == 0xff && input.read() == 0xd8 && input.read() == 0xff
                    } ?: false
                }
            }.getOrDefault(false)
        }
        // An empty list is turned into null, which the WebView treats as no selection.
        fileResult?.onReceiveValue(accepted.takeIf(List<Uri>::isNotEmpty)?.toTypedArray())
        fileResult = null
    }

    /**
     * Writes the held GIF and always tells the page the outcome with a booth-gif-saved event.
     * saved is true only if a URI came back, bytes were pending, the admin owner is unchanged and
     * the write returned a stream.
     */
    private val boothGifPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("image/gif")
    ) { uri ->
        val pending = pendingBoothGif
        pendingBoothGif = null
        val saved = uri != null && pending != null && cameraAllowed() &&
            drive.currentSubject() == pending.first &&
            runCatching {
                // A null stream skips use, so the expression becomes null != null, which is false.
                contentResolver.openOutputStream(uri)?.use { it.write(pending.second) } != null
            }.getOrDefault(false)
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('booth-gif-saved',{detail:{saved:$saved}}))",
            null,
        )
    }

    /**
     * On Android 13 and later a grant schedules PushWorker and refreshes it. Either way the page
     * gets the boolean through onNativeNotificationPermission, and the pending flag is cleared
     * first.
     */
    private val notificationPermission:ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()){ ok->notificationPending=false; if(ok && Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){PushWorker.schedule(this); PushWorker.refresh(this)}; web.evaluateJavascript("window.onNativeNotificationPermission?.(${if(ok)"true" else "false"})", null) }
    /**
     * Saves held QR bytes to the chosen PNG document and reports success or failure through
     * onObroTiaQrSaved.
     */
    private val qrSavePicker:ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")){uri->
        val bytes=pendingQrBytes; pendingQrBytes=null
        // A cancel, missing bytes or a page other than the app page reports false right away and
        // writes nothing.
        val target=uri?.takeIf{bytes!=null && trusted(web.url ?: "")}?:run{web.evaluateJavascript("window.onObroTiaQrSaved?.(false)",null);return@registerForActivityResult}
        // The write runs on a new thread, and the result callback is posted back to the UI thread
        // for evaluateJavascript.
        thread{runCatching{contentResolver.openOutputStream(target)!!.use{it.write(bytes)}}.onSuccess{runOnUiThread{web.evaluateJavascript("window.onObroTiaQrSaved?.(true)",null)}}.onFailure{runOnUiThread{web.evaluateJavascript("window.onObroTiaQrSaved?.(false)",null)}}}
    }

    // Audio/video capture needs an admin session.
    private fun cameraAllowed(): Boolean =
        ::drive.isInitialized && drive.currentSubject() != null && drive.status().optBoolean("isAdmin")

    // Photo-only capture needs a signed-in session with the service enabled.
    private fun photoCameraAllowed(): Boolean =
        ::drive.isInitialized && drive.currentSubject() != null && drive.status().optBoolean("enabled")

    /**
     * Requests that include audio need an admin session. Video-only requests need only an enabled,
     * signed-in session.
     */
    private fun cameraMediaAllowed(resources: Array<String>): Boolean =
        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) cameraAllowed() else photoCameraAllowed()

    /**
     * Base64 length limits are checked before decoding, so an oversized string is rejected before
     * it is decoded into bytes. Byte limits are checked after decoding. 8,000,000 bytes encode to
     * 10,666,668 characters, and 26,000,000 bytes to 34,666,668, both under their character
     * limits.
     */
    companion object {
        const val ASSET_URL = "file:///android_asset/index.html"
        private const val MAX_BOOTH_GIF_BASE64_CHARS = 12_000_000
        private const val MAX_GUESTBOOK_VIDEO_BASE64_CHARS = 35_000_000
        private const val MAX_BOOTH_GIF_BYTES = 8_000_000
        private const val MAX_GUESTBOOK_VIDEO_BYTES = 26_000_000
        // Bridge methods that use GUIDANCE_URL or GALLERY_ORIGIN check them with isNotBlank first.
        // CLOUD_NAMESPACE comes from the build config and is returned by dataNamespace.
        private const val GUIDANCE_URL=""; private const val GALLERY_ORIGIN=""; private const val CLOUD_NAMESPACE=BuildConfig.DATA_NAMESPACE
    }

    /**
     * Remembers which photo, album and owner a pending save-location request belongs to.
     */
    private data class PhotoSave(val photoId:String, val albumId:String, val owner:String)

    /**
     * Saves the authorization context so a consent result delivered after recreation still uses
     * the same album, title and replace flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("replaceAppSession", replaceAppSession)
        outState.putString("driveAlbum", driveAlbum)
        outState.putString("driveTitle", driveTitle)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle means a fresh start: no replacement and no album context.
        replaceAppSession = savedInstanceState?.getBoolean("replaceAppSession") == true
        driveAlbum = savedInstanceState?.getString("driveAlbum")
        driveTitle = savedInstanceState?.getString("driveTitle")
        // PhotoRuntime must be attached before drive and usbCamera are read from it. The two
        // listeners move cloud and USB events to the UI thread.
        AutoUploadManager.init(applicationContext)
        PhotoRuntime.attach(applicationContext, this,
            { event ->
                cloudEventListener(this, event)
            },
            { event ->
                usbEventListener(this, event)
            })
        drive = PhotoRuntime.drive
        usbCamera = PhotoRuntime.usb
        appUpdates = AppUpdates(this) { event ->
            appUpdateListener(this, event)
        }
        // The same colour as the auth theme's #f6efe4 (246, 239, 228), so the first frame matches
        // the login screen.
        web = WebView(this).apply {
            setBackgroundColor(Color.rgb(246, 239, 228))
        }
        // Draws behind the system bars. applyContentInsets then turns the insets into margins on
        // the WebView.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(web)
        applySystemBars("auth")
        ViewCompat.setOnApplyWindowInsetsListener(web) { view, insets ->
            applyContentInsets(this, view, insets)
        }
        ViewCompat.requestApplyInsets(web)
        // Remote WebView debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        )
        // File URL access is off and content URIs are allowed for picked files. Pages cannot open
        // windows or load mixed content.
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
        // The page reaches NativeBridge as window.ObrotiaNative. onDestroy removes it before
        // destroying the WebView.
        web.addJavascriptInterface(NativeBridge(), "ObrotiaNative")
        web.webViewClient = object : WebViewClient() {
            // Returning true cancels navigation, so every URL other than the app page stays out of
            // the WebView. External links go through bridge intents instead.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                return !trusted(url)
            }

            // Every load of the app page checks for updates. The session restore below runs once,
            // either by replaying a live connection or by re-authorizing from saved state.
            override fun onPageFinished(v: WebView, url: String) {
                super.onPageFinished(v, url)
                if (trusted(url)) appUpdates.check()
                if (!trusted(url) || restoreRequested) return
                restoreRequested = true
                // If the runtime is already connected, its event is replayed to the page. A silent
                // authorization follows only when no saved Google authorization exists.
                val connected = PhotoRuntime.connectedEvent()
                if (connected != null) {
                    loginGateVisible = false
                    web.evaluateJavascript(
                        "window.onNativeCloudEvent?.($connected)", null)
                    if (SavedGoogleAuthorization.read(
                            applicationContext, AppSession.savedSubject()) == null) {
                        authorizeDrive(null, null, false)
                    }
                    return
                }
                // Restore needs both a saved session and a remembered email. disconnectGoogleDrive
                // removes the email, which stops this path.
                if (!AppSession.hasSavedSession()) return
                if (getSharedPreferences("obrotia_account", Context.MODE_PRIVATE)
                        .getString("lastEmail", null) == null) return
                authStep("restoring")
                val saved = SavedGoogleAuthorization.read(
                        applicationContext,
                        AppSession.savedSubject(),
                    )
                if (saved != null) {
                    // Uses the saved token silently. Four seconds later an interactive
                    // authorization starts if drive still reports that it is not connected.
                    drive.authorized(saved.getString("token"), null, null, false)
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

            // Serves uploaded photos from a reserved host, lets bundled assets and listed files
            // load normally, and answers everything else with an empty 403.
            override fun shouldInterceptRequest(
                v: WebView, req: WebResourceRequest
            ): WebResourceResponse? {
                val url = req.url.toString()
                // Uploaded photos are served to the page through a reserved local host.
                if (req.url.scheme == "https" &&
                    req.url.host == "obrotia-local.invalid") {
                    return runCatching {
                        // Only GET requests to /uploaded-photo are allowed. Anything else throws
                        // inside runCatching and gets the 403 below.
                        require(req.method == "GET" && req.url.path == "/uploaded-photo")
                        // Without a signed-in subject the photo request also gets the 403.
                        val subject = drive.currentSubject()
                            ?: error("Sign in first")
                        // Missing query parameters become empty strings, and
                        // drive.openUploadedPhoto decides whether they are valid.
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
                val assetPath = url.removePrefix("file:///android_asset/")
                if (url.startsWith("file:///android_asset/") &&
                    !assetPath.contains("..") &&
                    assetPath.matches(Regex("[A-Za-z0-9_./-]+")) &&
                    runCatching { assets.open(assetPath).use { true } }.getOrDefault(false)
                )
                    // Null lets the WebView load the resource itself.
                    return null
                // The list below matters mainly for URLs that fail the asset test, such as the app
                // page with a fragment, which trusted() accepts.
                val allowedLegacyVendor = url == "file:///android_asset/qrcode.min.js"
                // Matches only PNG or SVG files whose names use lowercase letters, digits and
                // dashes, directly inside theme-art.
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
                // Every other request, including any remote URL, gets an empty 403.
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
                    val originOk = trusted(web.url ?: "") &&
                        request.origin.scheme == "file"
                    // Only video and audio capture resources are allowed, and an empty request is
                    // denied.
                    val requested = request.resources
                    if (originOk && cameraMediaAllowed(requested) &&
                        requested.isNotEmpty() &&
                        requested.all { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                    ) {
                        // Example: [video, audio] maps to [CAMERA, RECORD_AUDIO]. distinct stops a
                        // permission from being asked for twice.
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
                            // An older pending request is denied so its page is not left waiting
                            // forever.
                            pendingCameraPermission?.deny()
                            pendingCameraPermission = request
                            // The decision is finished in the cameraPermission callback after the
                            // dialog.
                            cameraPermission.launch(runtimePermissions)
                        }
                    } else {
                        request.deny()
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Drops the request if WebView withdraws it while the dialog is still open.
                if (pendingCameraPermission == request) pendingCameraPermission = null
            }

            // pickerMime examples: any accept type containing json gives JSON, exactly
            // ["image/png"] gives PNG, and ["image/png","image/jpeg"] or no types give JPEG. Image
            // pickers also offer application/octet-stream, so the byte checks in the picker
            // callback decide which files are accepted.
            override fun onShowFileChooser(
                v: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // Cancel any stale chooser before remembering the new one.
                fileResult?.onReceiveValue(null)
                fileResult = callback
                val accepted = params.acceptTypes
                pickerMime = when {
                    accepted.any { it.contains("json") } -> "application/json"
                    accepted.size == 1 && accepted[0] == "image/png" -> "image/png"
                    else -> "image/jpeg"
                }
                val mime: Array<String> = if (pickerMime == "application/json") {
                    arrayOf(pickerMime)
                } else {
                    arrayOf("image/*", "application/octet-stream")
                }
                try {
                    // If the launch fails, the callback is answered with null so the page can open
                    // the chooser again.
                    picker.launch(mime)
                } catch (_: Exception) {
                    fileResult?.onReceiveValue(null); fileResult = null
                }
                // True tells WebView this activity handles the chooser.
                return true
            }

            override fun onJsAlert(v: WebView, url: String, message: String, result: JsResult): Boolean {
                // Dialogs from any other page are cancelled without being shown.
                if (!trusted(url)) {
                    result.cancel(); return true
                }
                // Cancelling with back or a tap outside also completes the JsResult, so the page's
                // alert call always returns.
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
                // The field starts with the page's default value, and the typed text is returned
                // on OK.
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

        // Back goes to the page first, then to the WebView history, and only then to the system.
        onBackPressedDispatcher.addCallback(this, MainBackCallback(this))
        // Loads the bundled page. onPageFinished then runs the restore logic.
        web.loadUrl(ASSET_URL)
    }

    /**
     * Cloud events can arrive on any thread, so they are posted to the UI thread before they touch
     * the WebView.
     */
    private fun cloudEventListener(activity: MainActivity, event: JSONObject) {
        activity.runOnUiThread { handleCloudEvent(activity, event) }
    }

    /**
     * Remembers the account on connected or stage events. When a session ends it stops background
     * imports, and a revocation brings back the login gate. Every event is forwarded to the page,
     * and refresh or error events can start another authorization.
     */
    private fun handleCloudEvent(activity: MainActivity, payload: JSONObject) {
        if (activity.isDestroyed) return
        if (payload.optString("type") in listOf("connected", "stage")) {
            activity.loginGateVisible = false
            // lastEmail, lastSub and lastName are read later by getRememberedAccount,
            // authorizeDrive and the restore in onPageFinished.
            activity.getSharedPreferences("obrotia_account", MODE_PRIVATE).edit()
                .putString("lastEmail", payload.optString("email"))
                .putString("lastSub", payload.optString("sub"))
                .putString("lastName", payload.optString("name"))
                .commit()
        }
        // The session is gone: stop every background import tied to it
        if (payload.optString("type") in listOf("accessExpired", "sessionRevoked", "sessionOffline")) {
            if (payload.optString("type") == "sessionRevoked") activity.loginGateVisible = true
            if (activity::usbCamera.isInitialized) activity.usbCamera.stop()
            activity.stopService(Intent(activity, FtpService::class.java))
            activity.stopService(Intent(activity, FolderPhotoService::class.java))
        }
        // JSONObject.toString gives a JavaScript object literal, so the payload arrives as an
        // object and not as a string.
        activity.web.evaluateJavascript("window.onNativeCloudEvent?.($payload)", null)
        // A refresh request re-authorizes silently, but only if a saved session exists.
        if (payload.optString("type") == "authorizationRefresh" && AppSession.hasSavedSession()) {
            activity.authorizeDrive(null, null, false)
        }
        // An error while disconnected with a saved session schedules another silent restore in 10
        // seconds.
        if (payload.optString("type") == "error" &&
            !activity.drive.status().optBoolean("connected") &&
            AppSession.hasSavedSession()
        ) activity.scheduleAccountRestore()
    }

    private fun usbEventListener(activity: MainActivity, event: JSONObject) {
        activity.runOnUiThread { handleUsbEvent(activity, event) }
    }

    /**
     * USB events reach only the app page, and only while the activity is alive.
     */
    private fun handleUsbEvent(activity: MainActivity, payload: JSONObject) {
        if (!activity.isDestroyed && activity::web.isInitialized && activity.trusted(activity.web.url.orEmpty())) {
            activity.web.evaluateJavascript("window.onNativeUsbEvent?.($payload)", null)
        }
    }

    private fun appUpdateListener(activity: MainActivity, event: JSONObject) {
        activity.runOnUiThread { handleAppUpdate(activity, event) }
    }

    /**
     * Update events go only to the app page.
     */
    private fun handleAppUpdate(activity: MainActivity, payload: JSONObject) {
        if (!activity.isDestroyed && activity::web.isInitialized && activity.trusted(activity.web.url.orEmpty())) {
            activity.web.evaluateJavascript("window.onNativeAppUpdate?.($payload)", null)
        }
    }

    private fun prepareDriveUploadFor(activity: MainActivity, albumId: String, title: String) {
        // The album-bound form of authorizeDrive; it also validates the album id.
        activity.authorizeDrive(albumId, title)
    }

    /**
     * Applies system bar, cutout and keyboard insets as margins, with 8 dp added at the top.
     * Example: density 2.75 adds 22 px, so a 66 px status bar gives an 88 px top margin. Returns
     * early when the margins already match, so layout params are not reassigned on every dispatch.
     */
    private fun applyContentInsets(activity: MainActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val safe = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
        )
        val extra = (8 * activity.resources.displayMetrics.density).toInt()
        val params = view.layoutParams as FrameLayout.LayoutParams
        if (params.leftMargin == safe.left && params.topMargin == safe.top + extra &&
            params.rightMargin == safe.right && params.bottomMargin == safe.bottom
        ) return insets
        params.setMargins(safe.left, safe.top + extra, safe.right, safe.bottom)
        view.layoutParams = params
        return insets
    }

    /**
     * Maps a theme name to status and navigation bar colours. Unknown names get the default dark
     * blue pair. Only ivory and auth ask for dark icons, because their bars are light, and the
     * content background takes the status colour.
     */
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
        findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor(statusColor))
        val controller = WindowCompat.getInsetsController(window, web)
        controller.isAppearanceLightStatusBars = theme == "ivory" || theme == "auth"
        controller.isAppearanceLightNavigationBars = theme == "ivory" || theme == "auth"
    }

    private fun launchFtp(albumId: String) {
        // Without a signed-in subject nothing starts. The service gets the owner, email and
        // remaining lease time.
        val ownerSub = drive.currentSubject() ?: return
        runCatching {
            startForegroundService(
                Intent(this, FtpService::class.java)
                    .putExtra("albumId", albumId)
                    .putExtra("ownerSub", ownerSub)
                    .putExtra("ownerEmail", drive.currentEmail())
                    .putExtra("leaseMs", drive.remainingLeaseMs())
            )
        }.onFailure { FtpService.lastEvent = "Cannot start FTP: ${it.message}" }
        // PhotoWorkService starts even if the FTP start failed, and its own failure is ignored.
        runCatching { PhotoWorkService.start(this, true) }
    }

    /**
     * Opens the system account chooser limited to Google accounts. It is skipped while a chooser
     * or authorization is already running, or when the page is not the app page.
     */
    private fun chooseGoogleAccount() {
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
        // JSONObject escapes the step name, so the page receives {"step": ...} as an object.
        if (!isDestroyed) web.evaluateJavascript("window.onNativeAuthStep?.(${JSONObject().put("step", step)})", null)
    }

    /**
     * Asks Google for the openid, email and profile scopes. Account choice order: the explicit
     * account, then the signed-in email, then the remembered email. An interactive call shows
     * consent if needed, while a silent call reports restoreConsent and retries in 10 seconds.
     * Example: onResume's silent refresh that needs consent ends as restoreConsent followed by a
     * scheduled restore.
     */
    private fun authorizeDrive(albumId: String? = null, title: String? = null, interactive: Boolean = true, account: Account? = null) {
        // A call made during another authorization is dropped, not queued.
        if (authorizing) return
        // An invalid album id returns before any state changes.
        if (albumId != null && !Regex("[A-Za-z0-9_-]{1,100}").matches(albumId)) return
        driveAlbum = albumId
        driveTitle = title
        authorizing = true
        // Saved in instance state along with album and title, so the consent result uses them.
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
                        if (albumId == null) authStep("consent")
                        // authorizing stays true until googleAuthorization delivers the consent
                        // result.
                        googleAuthorization.launch(
                            IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build()
                        )
                    } else {
                        authorizing = false
                        authStep("restoreConsent")
                        scheduleAccountRestore()
                    }
                    return@addOnSuccessListener
                }
                authorizing = false
                val accessToken = result.accessToken
                // Album-bound calls skip the verifying step so the login screen does not show
                // during an upload.
                if (accessToken != null) {
                    if (interactive && albumId == null) authStep("verifying")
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

    /**
     * Posted on the WebView so the retry runs on the UI thread. Each call schedules its own retry,
     * and extra retries do nothing once the session is connected.
     */
    private fun scheduleAccountRestore() {
        web.postDelayed({ restoreAccountIfNeeded(this) }, 10_000)
    }

    /**
     * Retries silently only if the session is still saved and still disconnected.
     */
    private fun restoreAccountIfNeeded(activity: MainActivity) {
        if (activity.isDestroyed || !AppSession.hasSavedSession()) return
        if (!activity.drive.status().optBoolean("connected")) activity.authorizeDrive(null, null, false)
    }

    /**
     * Any running folder service is stopped first so only one tree is watched. PhotoWorkService
     * then starts to process what it imports.
     */
    private fun startFolder(album: String, uri: Uri, subject: String, source: String = "PhoneFolder", previousTree: String? = null) {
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

    /**
     * Reports errors through the same onNativeCloudEvent channel as other events, using type
     * error.
     */
    private fun cloudError(message: String) {
        if (!isDestroyed) {
            web.evaluateJavascript("window.onNativeCloudEvent?.(${JSONObject().put("type", "error").put("message", message)})", null)
        }
    }

    // Only the bundled app page may talk to the native side
    private fun trusted(url: String) = url.substringBefore('#') == ASSET_URL

    /**
     * Picks the highest refresh rate among display modes with the current resolution. Example:
     * modes 1080x2400 at 60, 90 and 120 and 720x1600 at 144 give 120. Any failure is ignored, and
     * the window is updated only when the value changes.
     */
    private fun requestSmoothRefreshRate() {
        runCatching {
            val display = window.decorView.display ?: return
            val currentMode = display.mode
            val fastestMode = display.supportedModes
                .filter {
                    it.physicalWidth == currentMode.physicalWidth &&
                        it.physicalHeight == currentMode.physicalHeight
                }
                .maxOfOrNull { it.refreshRate }
                ?: currentMode.refreshRate
            val attributes = window.attributes
            if (attributes.preferredRefreshRate != fastestMode) {
                attributes.preferredRefreshRate = fastestMode
                window.attributes = attributes
            }
        }
    }

    /**
     * Marks the app as foreground, resumes the page camera and checks for updates. If the last
     * token is older than 40 minutes (2,400,000 ms), it re-authorizes silently. A
     * lastAuthorizationAt of zero never triggers this.
     */
    override fun onResume() {
        super.onResume()
        AppSession.setForeground(true)
        requestSmoothRefreshRate()
        // The resume call is queued on the WebView so it runs after pending UI work, and only if
        // the app page is still loaded.
        if (::web.isInitialized) web.post {
            if (!isDestroyed && trusted(web.url.orEmpty())) {
                web.evaluateJavascript("window.resumeObrotiaCamera?.()", null)
            }
        }
        if (::appUpdates.isInitialized) appUpdates.check()
        // Re-authorize Drive once the last authorization is older than 40 minutes.
        if (::drive.isInitialized && lastAuthorizationAt > 0 && System.currentTimeMillis() - lastAuthorizationAt > 40 * 60_000 && !authorizing) authorizeDrive(null, null, false)
    }

    /**
     * Asks for the refresh rate again when focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) requestSmoothRefreshRate() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        // A USB device attach delivered to the running activity is passed to the page.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) web.evaluateJavascript("window.onNativeUsbAttached?.()", null)
    }

    override fun onPause() {
        // The page camera pauses before the activity pauses.
        if (::web.isInitialized && trusted(web.url.orEmpty())) web.evaluateJavascript("window.pauseObrotiaCamera?.()", null)
        super.onPause()
    }

    /**
     * When receiver or upload work is pending, the work service starts so it keeps running in the
     * background. Its flag is true only when receiver work exists.
     */
    override fun onStop() {
        AppSession.setForeground(false)
        if (PhotoRuntime.available() && (PhotoRuntime.hasReceiverWork() || PhotoRuntime.hasUploadWork()))
            runCatching { PhotoWorkService.start(this, PhotoRuntime.hasReceiverWork()) }
        super.onStop()
    }

    /**
     * Queued camera saves may finish, but no new ones are accepted. The chooser is answered, and
     * the bridge is removed before the WebView is destroyed.
     */
    override fun onDestroy() {
        cameraSaves.shutdown()
        if (::appUpdates.isInitialized) appUpdates.close()
        PhotoRuntime.detach(this)
        fileResult?.onReceiveValue(null); fileResult = null; web.removeJavascriptInterface("ObrotiaNative"); web.stopLoading(); web.destroy()
        super.onDestroy()
    }

    /**
     * Methods the web page calls through the JavaScript bridge. WebView calls these methods on a
     * background thread, so anything that touches the activity or launches UI is posted with
     * runOnUiThread.
     */
    inner class NativeBridge { @JavascriptInterface fun galleryHostingReady()=GALLERY_ORIGIN.isNotBlank(); @JavascriptInterface fun dataNamespace()=CLOUD_NAMESPACE
        /**
         * Only the privacy and terms pages are accepted, and each is opened in an external app
         * under GUIDANCE_URL.
         */
        @JavascriptInterface fun openServiceInfo(page:String){ if(page in setOf("privacy.html","terms.html") && GUIDANCE_URL.isNotBlank()) runOnUiThread{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("$GUIDANCE_URL$page")))} }
        /**
         * A link must equal the origin, then /g/ or /q/account/, then 48 lowercase hex characters,
         * then a trailing slash. Example: origin + "/g/" + 48 hex + "/" passes, while uppercase
         * hex or a missing slash fails.
         */
        private fun validGalleryLink(url:String)=GALLERY_ORIGIN.isNotBlank() && setOf(GALLERY_ORIGIN,"https://photo-gallery.example").any{url.matches(Regex(Regex.escape(it)+"/(?:g/|q/account/)[a-f0-9]{48}/"))}
        @JavascriptInterface fun openGalleryLink(url:String){ if(!validGalleryLink(url)) return; runOnUiThread{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))} }
        /**
         * Opens the system share sheet with the link as plain text.
         */
        @JavascriptInterface fun shareGalleryLink(url:String){ if(!validGalleryLink(url)) return; runOnUiThread{startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,url),"Share gallery"))} }
        /**
         * Accepts a PNG data URL under 2,000,000 characters and decodes it. The bytes are written
         * to the cache share folder and shared through the package's share FileProvider with read
         * permission. Any failure is ignored.
         */
        @JavascriptInterface fun shareGalleryQr(data:String){ runCatching{require(data.startsWith("data:image/png;base64,") && data.length<2_000_000); val bytes=Base64.decode(data.substringAfter(','),Base64.DEFAULT); require(bytes.take(8).toByteArray().contentEquals(byteArrayOf())); val image=File(cacheDir,"share").apply{mkdirs()}.resolve("gallery-qr.png").apply{writeBytes(bytes)}; val uri=FileProvider.getUriForFile(this@MainActivity,"$packageName.share",image); runOnUiThread{startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Share QR code"))}} }
        /**
         * Holds the decoded bytes and opens the PNG save picker. It does nothing while another QR
         * save is pending or when the page is not the app page.
         */
        @JavascriptInterface fun saveGalleryQr(data:String){ runCatching{require(data.startsWith("data:image/png;base64,") && data.length<2_000_000); val bytes=Base64.decode(data.substringAfter(','),Base64.DEFAULT); require(bytes.take(8).toByteArray().contentEquals(byteArrayOf())); runOnUiThread{if(trusted(web.url ?: "") && pendingQrBytes==null){pendingQrBytes=bytes; qrSavePicker.launch("")}}} }
        /**
         * On Android versions before 13, or when permission is already granted, the page is told
         * true at once. Otherwise the dialog launches, unless one is already open.
         */
        @JavascriptInterface fun requestNotificationPermission(){runOnUiThread{if(!trusted(web.url ?: "") || notificationPending) return@runOnUiThread; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ notificationPending=true; notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) } else web.evaluateJavascript("window.onNativeNotificationPermission?.(true)",null)}}

        /**
         * Admin only. Returns {"ok":true,"id":...} with the queue id, or ok false with a message.
         */
        @JavascriptInterface fun queueBoothSession(payload: String): String = runCatching {
            if (!cameraAllowed()) error("Check failed.")
            JSONObject().put("ok", true).put("id", BoothCloudQueue.enqueue(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), payload)).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "เตรียมส่ง Photo Booth ไม่สำเร็จ").toString() }

        /**
         * Any failure is reported as state failed with the error message.
         */
        @JavascriptInterface fun getBoothCloudStatus(id: String): String = runCatching {
            if (!cameraAllowed()) error("Check failed.")
            BoothCloudQueue.status(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id).toString()
        }.getOrElse { JSONObject().put("state", "failed").put("error", it.message).toString() }

        /**
         * Refreshes and then reads the subject's galleries. Any failure returns an empty array.
         */
        @JavascriptInterface fun getBoothGalleries(): String = runCatching {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            BoothCloudQueue.refreshGalleries(subject); BoothCloudQueue.galleries(subject).toString()
        }.getOrElse { "[]" }

        /**
         * Runs a separate authorization that adds the drive.file scope for the signed-in email.
         * Owner and admin rights are checked again when the result arrives, because the account
         * may have changed.
         */
        @JavascriptInterface fun connectGuestbookDrive() = runOnUiThread {
            if (!cameraAllowed() || guestbookAuthorizing) return@runOnUiThread
            val subject = drive.currentSubject() ?: return@runOnUiThread; val email = drive.currentEmail() ?: return@runOnUiThread
            guestbookAuthorizing = true; guestbookAuthorizationOwner = subject
            val request = AuthorizationRequest.builder().setAccount(Account(email, "com.google")).setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file"), Scope("openid"), Scope("https://www.googleapis.com/auth/userinfo.email"))).build()
            Identity.getAuthorizationClient(this@MainActivity).authorize(request).addOnSuccessListener { result ->
                if (isDestroyed || drive.currentSubject() != subject || !cameraAllowed()) { guestbookAuthorizing = false; guestbookAuthorizationOwner = null; return@addOnSuccessListener }
                // Consent is still needed, so the flags stay set until the guestbookAuthorization
                // callback clears them.
                if (result.hasResolution()) guestbookAuthorization.launch(IntentSenderRequest.Builder(result.pendingIntent!!.intentSender).build())
                else { guestbookAuthorizing = false; guestbookAuthorizationOwner = null; result.accessToken?.let { GuestbookDrive.acceptAuthorization(subject, it) } }
            }.addOnFailureListener { guestbookAuthorizing = false; guestbookAuthorizationOwner = null; cloudError("ไม่สามารถขอสิทธิ์ Drive ได้ กรุณาลองใหม่") }
        }

        /**
         * Combines connection status, local rows and cloud entries for the album. Any failure
         * returns {}.
         */
        @JavascriptInterface fun getGuestbookGallery(album: String): String = runCatching {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            JSONObject().put("connection", GuestbookDrive.connectionStatus(subject)).put("local", GuestbookDrive.rows(subject)).put("cloud", GuestbookDrive.cloud(subject, album)).toString()
        }.getOrElse { "{}" }
        /**
         * Chunked upload sequence: begin returns an id, append sends base64 data at byte offsets,
         * and commit finishes it. Each step reads the current subject again.
         */
        @JavascriptInterface fun beginGuestbookVideo(payload: String): String = runCatching { JSONObject().put("ok", true).put("id", GuestbookDrive.begin(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), payload)).toString() }.getOrElse { JSONObject().put("ok", false).put("message", it.message).toString() }
        @JavascriptInterface fun appendGuestbookVideo(id: String, offset: Long, data: String): Boolean = runCatching { GuestbookDrive.append(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id, offset, data) }.getOrElse { false }
        @JavascriptInterface fun commitGuestbookVideo(id: String): Boolean = runCatching { GuestbookDrive.commit(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id) }.getOrElse { false }
        /**
         * Failures are ignored, and nothing happens when signed out.
         */
        @JavascriptInterface fun retryGuestbookVideos() { drive.currentSubject()?.let { runCatching { GuestbookDrive.retry(it) } } }
        @JavascriptInterface fun removeIncompleteGuestbook(id: String): Boolean = runCatching { GuestbookDrive.removeIncomplete(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id) }.getOrElse { false }

        /**
         * Returns ok with the update id, or ok false with the message.
         */
        @JavascriptInterface
        fun updateBoothGallery(payload: String) = runCatching {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            JSONObject().put("ok", true).put("id", BoothCloudQueue.updateGallery(subject, payload)).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message).toString() }

        @JavascriptInterface
        fun getBoothSettingsStatus(id: String) = runCatching {
            BoothCloudQueue.settingsStatus(drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ"), id).toString()
        }.getOrElse { "{\"state\":\"failed\",\"error\":\"กรุณาตรวจบัญชี\"}" }

        @JavascriptInterface
        fun openBoothGallery(url: String) {
            // Admin only. The URL must be the photobooth path followed by 48 lowercase hex
            // characters and a slash.
            if (!cameraAllowed() || !url.matches(Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/"))) return
            runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        @JavascriptInterface
        fun shareBoothGallery(url: String) {
            if (!cameraAllowed() || !url.matches(Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/"))) return
            runOnUiThread {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url),
                        "แชร์แกลเลอรี่ Photo Booth",
                    ),
                )
            }
        }

        @JavascriptInterface
        fun copyBoothGallery(url: String) {
            // Same admin and URL rules as openBoothGallery. The link is copied as plain text.
            if (!cameraAllowed() || !url.matches(Regex("https://www\\.obrotia\\.com/photobooth/[a-f0-9]{48}/"))) return
            runOnUiThread {
                val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("Photo Booth", url))
            }
        }

        @JavascriptInterface
        fun openGuestbookDrive(url: String) {
            // Only Drive folder URLs or file view URLs with ids of 1 to 200 word characters or
            // dashes can be opened.
            if (!cameraAllowed() ||
                !url.matches(
                    Regex("""https://drive\.google\.com/(drive/folders/[A-Za-z0-9_-]{1,200}|file/d/[A-Za-z0-9_-]{1,200}/view)"""),
                )
            ) return
            runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        @JavascriptInterface
        fun shareGuestbookFolder(url: String) {
            // Folder URLs only. File links are rejected here.
            if (!cameraAllowed() ||
                !url.matches(Regex("""https://drive\.google\.com/drive/folders/[A-Za-z0-9_-]{1,200}"""))
            ) return
            runOnUiThread {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url),
                        "แชร์โฟลเดอร์วิดีโออวยพร",
                    ),
                )
            }
        }

        @JavascriptInterface
        fun copyGuestbookFolder(url: String) {
            if (!cameraAllowed() ||
                !url.matches(Regex("""https://drive\.google\.com/drive/folders/[A-Za-z0-9_-]{1,200}"""))
            ) return
            runOnUiThread {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("วิดีโออวยพร", url))
            }
        }

        @JavascriptInterface
        fun retryBoothUpload() {
            // Admin only. true is passed to BoothCloudQueue.pulse.
            if (cameraAllowed()) BoothCloudQueue.pulse(true)
        }

        @JavascriptInterface
        fun cameraAccessAllowed(): Boolean = cameraAllowed()

        @JavascriptInterface
        fun photoCameraAccessAllowed(): Boolean = photoCameraAllowed()

        /**
         * Saves synchronously on the bridge thread without an owner check. queueCameraPhoto is the
         * asynchronous form.
         */
        @JavascriptInterface
        fun saveCameraPhoto(albumId: String, data: String): String =
            saveCapturedPhoto(albumId, data, null)

        /**
         * Validates the input, reserves one of three save slots and queues the save. It returns ok
         * at once, and the result later reaches the page as a camera-receipt-saved event carrying
         * requestId.
         */
        @JavascriptInterface
        fun queueCameraPhoto(albumId: String, requestId: String, data: String) = runCatching {
            if (!photoCameraAllowed()) error("กรุณาเข้าสู่ระบบด้วยบัญชีที่มีสิทธิ์ใช้งาน")
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            require(albumId.matches(Regex("[A-Za-z0-9_-]{1,160}")))
            // requestId must be 36 characters of lowercase hex and dashes, the length of a UUID
            // string.
            require(requestId.matches(Regex("[a-f0-9-]{36}")))
            // 41,943,040 characters is the base64 size of 31,457,280 bytes, the decoded limit in
            // saveCapturedPhoto.
            require(data.length in 1..41_943_040)
            // At most three photos may be waiting to be saved at a time.
            if (pendingCameraSaves.incrementAndGet() > 3) {
                // Example: with three saves in flight a fourth raises the count to 4, which is
                // then lowered back to 3 before the call fails.
                pendingCameraSaves.decrementAndGet()
                error("กำลังบันทึกภาพ กรุณารอสักครู่")
            }
            try {
                cameraSaves.execute {
                    try {
                        // The owner captured at queue time is passed on, so a save queued before
                        // an account switch fails and is not filed under the new account.
                        val result = JSONObject(saveCapturedPhoto(albumId, data, subject))
                        val receipt = JSONObject()
                            .put("id", requestId)
                            .put("owner", subject)
                            .put("albumId", albumId)
                            .put("ok", result.optBoolean("ok"))
                            .put("receiptId", result.optString("id"))
                            .put("message", result.optString("message"))
                        runOnUiThread {
                            // The receipt reaches the page only while the app page is still
                            // loaded.
                            if (!isDestroyed && ::web.isInitialized && trusted(web.url.orEmpty())) {
                                web.evaluateJavascript(
                                    "window.dispatchEvent(new CustomEvent('camera-receipt-saved'," +
                                        "{detail:$receipt}))",
                                    null,
                                )
                            }
                        }
                    } finally {
                        // finally frees the slot even when the save throws.
                        pendingCameraSaves.decrementAndGet()
                    }
                }
            } catch (error: Exception) {
                // execute throws after onDestroy has shut the executor down. The reserved slot is
                // released and the error becomes ok false.
                pendingCameraSaves.decrementAndGet()
                throw error
            }
            // ok true here means queued, not saved.
            JSONObject().put("ok", true).put("id", requestId).toString()
        }.getOrElse {
            JSONObject().put("ok", false)
                .put("message", it.message ?: "เข้าคิวบันทึกไม่สำเร็จ").toString()
        }

        /**
         * Decodes the photo into a temporary .part file in the inbox staging folder, then commits
         * it into the inbox for the album and owner with source MobileCamera. Auto upload is
         * notified afterwards, and the returned id is the inbox record id.
         */
        private fun saveCapturedPhoto(
            albumId: String,
            data: String,
            expectedOwner: String?,
        ): String = runCatching {
            if (!photoCameraAllowed()) error("กรุณาเข้าสู่ระบบด้วยบัญชีที่มีสิทธิ์ใช้งาน")
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            // Null for direct saves. The queued path passes the subject seen when the photo was
            // queued.
            expectedOwner?.let {
                check(it == subject) { "บัญชีเปลี่ยนระหว่างถ่ายภาพ" }
            }
            require(albumId.matches(Regex("[A-Za-z0-9_-]{1,160}")))
            require(data.length in 1..41_943_040)
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            // Decoded size must be 5 bytes to 30 MiB (31,457,280 bytes).
            require(bytes.size in 5..31_457_280) {
                "ไฟล์กล้องต้องไม่เกิน 30 MB"
            }
            val inbox = FtpInbox(applicationContext)
            val temporary = File(inbox.staging, "camera-${UUID.randomUUID()}.part")
            try {
                temporary.writeBytes(bytes)
                // The account is checked again after the write, because a large write can take
                // long enough for the user to switch accounts.
                check(photoCameraAllowed() && drive.currentSubject() == subject) {
                    "บัญชีเปลี่ยนระหว่างถ่ายภาพ"
                }
                val id = inbox.commit(
                    temporary,
                    "OBROTIA_${System.currentTimeMillis()}.JPG",
                    albumId,
                    subject,
                    "MobileCamera",
                )
                AutoUploadManager.received(applicationContext)
                JSONObject().put("ok", true).put("id", id).toString()
            } finally {
                // The temporary file is deleted after commit or failure.
                temporary.delete()
            }
        }.getOrElse {
            JSONObject().put("ok", false)
                .put("message", it.message ?: "บันทึกภาพไม่สำเร็จ")
                .toString()
        }

        /**
         * Admin only. The bytes are checked, then the create-document picker is opened on the UI
         * thread. ok true means the picker was requested, and a refusal there is reported later
         * through cloudError.
         */
        @JavascriptInterface fun saveGuestbookVideo(data: String): String = runCatching {
            check(cameraAllowed()) { "ใช้ได้เฉพาะแอดมิน" }
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            require(data.length <= MAX_GUESTBOOK_VIDEO_BASE64_CHARS) { "วิดีโอใหญ่เกินไป" }
            val bytes = Base64.decode(data, Base64.DEFAULT)
            // The decoded size must be 4 bytes to 26,000,000 bytes. The four-byte minimum is
            // needed for the signature check below.
            require(bytes.size in 4..MAX_GUESTBOOK_VIDEO_BYTES) { "ไฟล์วิดีโอไม่ถูกต้อง" }
            // WebM (EBML) signature
            require(bytes.take(4) == listOf<Byte>(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())) { "ไฟล์วิดีโอไม่ถูกต้อง" }
            runOnUiThread {
                // Refuses when another video is still pending or when the state changed between
                // the bridge thread and the UI thread.
                if (!trusted(web.url.orEmpty()) || !cameraAllowed() || drive.currentSubject() != subject || pendingGuestbookVideo != null) {
                    cloudError("ไม่สามารถบันทึกวิดีโอได้ในขณะนี้")
                    return@runOnUiThread
                }
                pendingGuestbookVideo = bytes
                pendingGuestbookOwner = subject
                guestbookVideoPicker.launch("Obrotia-wishes-${System.currentTimeMillis()}.webm")
            }
            JSONObject().put("ok", true).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message).toString() }
        /**
         * Admin only. Requires a GIF89a header and a Movie that decodes, 1 to 480 pixels wide, 1
         * to 2100 high and with a positive duration. The final result arrives as a booth-gif-saved
         * event.
         */
        @JavascriptInterface fun saveBoothGif(albumId: String, data: String): String = runCatching {
            check(cameraAllowed()) { "โฟโตบูทเปิดให้แอดมินเท่านั้น" }
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            require(Regex("[A-Za-z0-9_-]{1,160}").matches(albumId))
            require(data.length in 1..MAX_BOOTH_GIF_BASE64_CHARS)
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            // The 14-byte minimum covers the six-byte header read below.
            require(bytes.size in 14..MAX_BOOTH_GIF_BYTES)
            val header = String(bytes.copyOfRange(0, 6), Charsets.US_ASCII)
            require(header == "GIF89a")
            val movie = Movie.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("ไฟล์ GIF ไม่ถูกต้อง")
            require(movie.width() in 1..480 && movie.height() in 1..2100 && movie.duration() > 0) { "ไฟล์ GIF ไม่ถูกต้อง" }
            // Checked again after decoding, which may have taken a while.
            check(cameraAllowed() && drive.currentSubject() == subject)
            runOnUiThread {
                if (!trusted(web.url.orEmpty()) || !cameraAllowed() || drive.currentSubject() != subject || pendingBoothGif != null) {
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('booth-gif-saved',{detail:{saved:false}}))", null)
                    return@runOnUiThread
                }
                pendingBoothGif = subject to bytes
                boothGifPicker.launch("OBROTIA_BOOTH_${System.currentTimeMillis()}.gif")
            }
            JSONObject().put("ok", true).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "บันทึก GIF ไม่สำเร็จ").toString() }

        @JavascriptInterface fun getAppVersion(): String = BuildConfig.VERSION_NAME
        @JavascriptInterface fun getAppUpdateStatus(): String = appUpdates.status().toString()
        /**
         * force = true asks for a check even if one ran recently.
         */
        @JavascriptInterface fun checkAppUpdate() { appUpdates.check(force = true) }
        /**
         * A download that fails to start is reported as a cloud error.
         */
        @JavascriptInterface fun downloadAppUpdate() = runOnUiThread {
            if (runCatching { appUpdates.download() }.isFailure) cloudError("เปิดดาวน์โหลดไม่ได้ กรุณาลองอีกครั้ง")
        }
        /**
         * Uploads one camera photo already in the inbox. The record must belong to this owner and
         * album and come from MobileCamera, and its Drive batch id is ftp_ plus the inbox id.
         * Example: inbox id 17 becomes ftp_17, the key getAlbumPhotoStatuses also uses.
         */
        @JavascriptInterface fun sendCameraReceipt(albumId: String, inboxId: String): String = runCatching {
            check(photoCameraAllowed()) { "กรุณาเข้าสู่ระบบด้วยบัญชีที่มีสิทธิ์ใช้งาน" }
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบ")
            val record = FtpInbox(this@MainActivity).record(inboxId, subject, albumId) ?: error("ไม่พบภาพในบัญชีและอัลบั้มนี้")
            check(record.optString("source") == "MobileCamera") { "เลือกภาพที่ถ่ายด้วยกล้องเท่านั้น" }
            val batch = drive.begin("ftp_$inboxId", albumId, record.getString("name"), record.getLong("size"))
            // A blank batch id fails with a message asking the user to wait for the earlier send.
            check(batch.isNotBlank()) { "รอคิวส่งภาพเดิมให้เสร็จ" }
            check(photoCameraAllowed() && drive.currentSubject() == subject) { "บัญชีเปลี่ยนระหว่างส่งภาพ" }
            // albumId is passed as both album id and title.
            if (!drive.upload(albumId, albumId, JSONArray().put(batch).toString())) error("ยังเริ่มส่งไม่ได้ กรุณาลองอีกครั้ง")
            JSONObject().put("ok", true).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "เริ่มส่งภาพไม่สำเร็จ").toString() }

        /**
         * Opens the tree picker for the album. Invalid ids and calls made while another folder
         * choice is pending are ignored without a message.
         */
        @JavascriptInterface fun choosePhoneFolder(albumId: String) = runOnUiThread {
            val subject = drive.currentSubject() ?: run { cloudError("กรุณาเข้าสู่ระบบและตรวจสิทธิ์ก่อน"); return@runOnUiThread }
            if (!Regex("[A-Za-z0-9_-]{1,100}").matches(albumId) || pendingFolderAlbum != null) return@runOnUiThread
            pendingFolderAlbum = albumId; pendingFolderSubject = subject; pendingFolderSource = "PhoneFolder"; folderPicker.launch(null)
        }

        /**
         * True only when a saved session and a non-blank remembered email both exist.
         */
        @JavascriptInterface fun hasRememberedAccount(): Boolean =
            AppSession.hasSavedSession() && !getSharedPreferences("obrotia_account", MODE_PRIVATE).getString("lastEmail", null).isNullOrBlank()
        @JavascriptInterface fun setSystemBars(theme: String) = runOnUiThread {
            if (trusted(web.url.orEmpty())) {
                // The login gate overrides the requested theme until the user is connected.
                applySystemBars(if (loginGateVisible) "auth" else theme)
            }
        }
        @JavascriptInterface fun syncAccountAlbums(payload: String) {
            drive.syncAccountAlbums(payload)
        }
        /**
         * Clicks the page's fileInput element, which reaches onShowFileChooser.
         */
        @JavascriptInterface fun openPhotoPicker() = runOnUiThread {
            if (trusted(web.url.orEmpty())) {
                web.evaluateJavascript("document.getElementById('fileInput').click()", null)
            }
        }
        /**
         * Example: Wi-Fi without internet gives connected true, internetValidated false and wifi
         * true. With no active network all three are false.
         */
        @JavascriptInterface fun getNetworkStatus(): String {
            val manager = getSystemService(ConnectivityManager::class.java)
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            return JSONObject()
                .put("connected", capabilities != null)
                .put("internetValidated", capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                ) == true)
                .put("wifi", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
                .toString()
        }
        /**
         * Returns before the service starts. ok true only means the start was posted, and failures
         * show up in FtpService status.
         */
        @JavascriptInterface fun startFtp(albumId: String): String {
            if (!albumId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
                return """{"ok":false,"message":"Choose an album first"}"""
            }
            if (drive.currentSubject() == null) {
                return """{"ok":false,"message":"กรุณาเชื่อม Google และตรวจสิทธิ์แพ็กเกจ"}"""
            }
            // If the local network permission is missing, the album waits in pendingFtpAlbum until
            // the permission result arrives.
            runOnUiThread {
                // Newer platforms need the local network permission before the receiver can listen
                if (Build.VERSION.SDK_INT >= 37 && checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED) {
                    pendingFtpAlbum = albumId
                    localNetworkPermission.launch("android.permission.ACCESS_LOCAL_NETWORK")
                } else launchFtp(albumId)
            }
            return """{"ok":true,"message":"Starting FTP receiver"}"""
        }
        @JavascriptInterface fun stopFtp(): String {
            runOnUiThread { stopService(Intent(this@MainActivity, FtpService::class.java)) }
            return """{"ok":true}"""
        }
        @JavascriptInterface fun getFtpStatus(): String = FtpService.status().toString()
        /**
         * Refuses to change credentials while the receiver is running, so a camera session is not
         * cut off by new credentials. Errors come back as ok false.
         */
        @JavascriptInterface fun updateFtpCredentials(username: String, password: String): String = try {
            val subject = drive.currentSubject() ?: error("กรุณาเข้าสู่ระบบก่อน")
            if (FtpService.status().optBoolean("running")) {
                error("หยุดรับ FTP ก่อนแก้ไขชื่อผู้ใช้หรือรหัสผ่าน")
            }
            FtpCredentials.update(this@MainActivity, subject, username, password)
            JSONObject().put("ok", true).put("message", "บันทึกแล้ว เริ่มรับ FTP อีกครั้งและตั้งค่าใหม่ในกล้อง").toString()
        } catch (error: Throwable) {
            JSONObject().put("ok", false).put("message", error.message).toString()
        }
        @JavascriptInterface fun getPhoneFolderStatus(): String =
            FolderPhotoService.status(drive.currentSubject()).toString()
        @JavascriptInterface fun stopPhoneFolder() {
            stopService(Intent(this@MainActivity, FolderPhotoService::class.java))
        }
        /**
         * Restarts the folder import from the stored tree and source for this subject and album. A
         * missing entry asks the user to choose a folder.
         */
        @JavascriptInterface fun resumePhoneFolder(albumId: String) {
            runOnUiThread {
                val subject = drive.currentSubject()
                if (subject == null || !albumId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return@runOnUiThread
                val stored = getSharedPreferences(scopedDataName("phone_folders"), MODE_PRIVATE)
                    .getString("$subject:$albumId", null)
                if (stored == null) {
                    cloudError("เลือกโฟลเดอร์ก่อน")
                    return@runOnUiThread
                }
                runCatching {
                    startFolder(albumId, Uri.parse(stored), subject,
                        getSharedPreferences(scopedDataName("phone_folders"), MODE_PRIVATE)
                            .getString("source:$subject:$albumId", "PhoneFolder") ?: "PhoneFolder")
                }.onFailure { cloudError("เริ่มรับภาพไม่สำเร็จ: ${it.message}") }
            }
        }
        @JavascriptInterface fun getUsbCameras(): String = usbCamera.devices().toString()
        @JavascriptInterface fun getUsbCameraStatus(): String = usbCamera.status().toString()
        @JavascriptInterface fun getUsbCameraDiagnostics(): String =
            usbCamera.diagnostics().toString()
        @JavascriptInterface fun requestUsbCameraThumbnail(handle: Int): String =
            usbCamera.requestThumbnail(handle).toString()
        /**
         * Returns ok at once and connects on the UI thread. A failed or non-ok result reaches the
         * page as a USB error event.
         */
        @JavascriptInterface fun connectUsbCamera(albumId: String, deviceId: String, mode: String): String {
            if (drive.currentSubject() == null || !albumId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
                return """{"ok":false,"message":"เข้าสู่ระบบและเลือกอัลบั้มก่อน"}"""
            }
            runOnUiThread {
                runCatching { usbCamera.connect(albumId, deviceId, mode) }.onSuccess {
                    // put adds type error to the connect result itself before it is sent.
                    if (!it.optBoolean("ok")) web.evaluateJavascript("window.onNativeUsbEvent?.(${it.put("type", "error")})", null)
                }.onFailure {
                    web.evaluateJavascript("window.onNativeUsbEvent?.(${JSONObject().put("type", "error").put("message", it.message)})", null)
                }
            }
            return """{"ok":true}"""
        }
        @JavascriptInterface fun armUsbCamera(albumId: String, mode: String): String =
            runCatching {
                usbCamera.arm(albumId, mode).toString()
            }.getOrElse {
                JSONObject().put("ok", false).put("message", it.message).toString()
            }
        @JavascriptInterface fun getUsbCameraPhotos(offset: Int): String =
            runCatching { usbCamera.page(offset).toString() }
                .getOrElse { JSONObject().put("error", it.message).toString() }
        /**
         * The work service is posted to start before the import, so imported photos have a
         * processor.
         */
        @JavascriptInterface fun importUsbCameraPhotos(handles: String, watch: Boolean): String =
            runCatching {
                runOnUiThread {
                    PhotoWorkService.start(this@MainActivity, true)
                }
                usbCamera.importSelection(handles, watch).toString()
            }.getOrElse {
                JSONObject().put("ok", false).put("message", it.message).toString()
            }
        @JavascriptInterface fun stopUsbCamera() {
            usbCamera.disconnect()
        }
        /**
         * Same flow as choosePhoneFolder but tags the tree as CardReaderFolder. Invalid ids or a
         * pending choice are ignored without a message.
         */
        @JavascriptInterface fun chooseCardReaderFolder(albumId: String) = runOnUiThread {
            val subject = drive.currentSubject()
            if (subject == null) {
                cloudError("กรุณาเข้าสู่ระบบและตรวจสิทธิ์ก่อน")
                return@runOnUiThread
            }
            if (albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")) && pendingFolderAlbum == null) {
                pendingFolderAlbum = albumId
                pendingFolderSubject = subject
                pendingFolderSource = "CardReaderFolder"
                folderPicker.launch(null)
            }
        }

        /**
         * Returns the JavaScript literal null when there is no saved subject or session, no email,
         * or a stored lastSub that differs from the saved subject. Example: a lastSub left from
         * another account returns null. The name falls back to the email.
         */
        @JavascriptInterface fun getRememberedAccount(): String {
            val subject = AppSession.savedSubject() ?: return "null"
            if (!AppSession.hasSavedSession()) return "null"
            val prefs = getSharedPreferences("obrotia_account", MODE_PRIVATE)
            val email = prefs.getString("lastEmail", null)?.takeIf { it.isNotBlank() } ?: return "null"
            if (prefs.getString("lastSub", null)?.let { it != subject } == true) return "null"
            return JSONObject()
                .put("sub", subject)
                .put("email", email)
                .put("name", prefs.getString("lastName", null)?.takeIf { it.isNotBlank() } ?: email)
                .toString()
        }

        @JavascriptInterface fun getDriveStatus(): String = drive.status().toString()
        @JavascriptInterface fun refreshDriveStorage() { drive.refreshStorageQuota() }

        /**
         * Reports total and available bytes for the app files directory, and only while signed in.
         */
        @JavascriptInterface fun getDeviceStorageStatus(): String {
            if (drive.currentSubject() == null) return JSONObject().put("ok", false).toString()
            return runCatching {
                val stat = StatFs(filesDir.absolutePath)
                JSONObject()
                    .put("ok", true)
                    .put("total", stat.totalBytes)
                    .put("available", stat.availableBytes)
            }.getOrElse { JSONObject().put("ok", false) }.toString()
        }

        @JavascriptInterface fun refreshAccountUsage() { drive.refreshAccountUsage() }
        /**
         * Lists inbox entries for the current owner. Signed out, an empty owner string is passed.
         */
        @JavascriptInterface fun getFtpInbox(): String =
            FtpInbox(this@MainActivity).list(ownerSub = drive.currentSubject().orEmpty()).toString()
        /**
         * Logging only. Fields are clamped and truncated, for example adopted 50 is logged as 32
         * and a negative pending count as 0.
         */
        @JavascriptInterface fun reportLocalInboxImport(albumId: String, adopted: Int, pending: Int, error: String) {
            if (drive.currentSubject() == null) return
            Log.i("ObrotiaInbox", JSONObject()
                .put("albumId", albumId.take(100))
                .put("adopted", adopted.coerceIn(0, 32))
                .put("pending", pending.coerceAtLeast(0))
                .put("error", error.take(200))
                .toString())
        }
        /**
         * Accepts up to 1,000 photo ids. Pending inbox entries for this album take the place of
         * Drive status, and each state is resolved through PhotoUploadStatus. The whole answer is
         * dropped if the account changed meanwhile.
         */
        @JavascriptInterface fun getAlbumPhotoStatuses(albumId: String, photoIdsJson: String): String {
            return runCatching {
                require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
                val ids = JSONArray(photoIdsJson)
                require(ids.length() <= 1_000)
                val accountSubject = drive.currentSubject()
                    ?: return JSONObject().put("ok", false).toString()
                // Keys are ftp_ plus the inbox id, matching the batch ids made by
                // sendCameraReceipt.
                val inbox = FtpInbox(this@MainActivity).list(pendingOnly = false, accountSubject).let { array ->
                    buildMap {
                        repeat(array.length()) { index ->
                            val entry = array.getJSONObject(index)
                            if (entry.optString("albumId") == albumId) put("ftp_${entry.getString("id")}", entry)
                        }
                    }
                }
                val result = JSONObject()
                repeat(ids.length()) { index ->
                    val photoId = ids.getString(index)
                    // A single bad id fails the whole request.
                    require(photoId.length in 1..200)
                    val pending = inbox[photoId]
                    val status = pending ?: drive.photoStatus(photoId, albumId)
                    val base = JSONObject().put("driveId", status.optString("driveId"))
                    result.put(
                        photoId,
                        base.put(
                            "driveState",
                            PhotoUploadStatus.resolve(
                                accountSubject,
                                albumId,
                                photoId,
                                status.optString("driveId"),
                                status.optString("driveState")
                            )
                        )
                            .put("ready", status.optBoolean("ready"))
                    )
                }
                val currentStatusResult = JSONObject().put("ok", true).put("photos", result)
                // Built first and checked last, so a status list is never returned for the wrong
                // account.
                check(accountSubject == drive.currentSubject()) { "บัญชีเปลี่ยนระหว่างอ่านสถานะ" }
                currentStatusResult.toString()
            }.getOrElse {
                JSONObject().put("ok", false).put("message", it.message ?: "Cannot read album status").toString()
            }
        }
        /**
         * Assigns photos not yet tied to an owner to the current subject. Nothing happens when
         * signed out.
         */
        @JavascriptInterface fun claimLegacyFtpPhotos() { drive.currentSubject()?.let { FtpInbox(this@MainActivity).claimLegacy(it) } }
        /**
         * Any failure returns an empty string.
         */
        @JavascriptInterface fun readFtpChunk(id: String, offset: Long): String = runCatching {
            FtpInbox(this@MainActivity).chunk(id, offset)
        }.getOrDefault("")
        @JavascriptInterface fun acknowledgeFtpPhoto(id: String) { runCatching { FtpInbox(this@MainActivity).acknowledge(id) } }
        @JavascriptInterface fun deleteFtpPhoto(id: String) { runCatching { FtpInbox(this@MainActivity).delete(id) } }

        @JavascriptInterface
        fun setAutoUploadMode(albumId: String, title: String, enabled: Boolean): String =
            runCatching { AutoUploadManager.setMode(applicationContext, albumId, title, enabled).toString() }
                .getOrElse {
                    JSONObject().put("ok", false).put("message", it.message ?: "Cannot change upload mode")
                        .toString()
                }

        /**
         * The config's albumId must match the argument. The gallery is configured first and then
         * auto upload. If upload fails, the gallery is configured again with the enabled flag
         * AutoUploadManager reported beforehand, and the upload error is returned.
         */
        @JavascriptInterface
        fun setAlbumDeliveryMode(
            albumId: String,
            title: String,
            enabled: Boolean,
            config: String
        ): String = runCatching {
            // Configs over 1,048,576 characters are rejected before parsing.
            require(config.length <= 1_048_576)
            val albumConfig = JSONObject(config)
            require(albumConfig.getString("albumId") == albumId)
            val galleryWasEnabled =
                AutoUploadManager.status(applicationContext, albumId).optBoolean("enabled")
            val galleryResult =
                AutoGalleryManager.configureAutomatic(applicationContext, albumConfig, enabled)
            if (!galleryResult.optBoolean("ok")) return@runCatching galleryResult.toString()
            val uploadResult = AutoUploadManager.setMode(applicationContext, albumId, title, enabled)
            if (!uploadResult.optBoolean("ok")) {
                AutoGalleryManager.configureAutomatic(applicationContext, albumConfig, galleryWasEnabled)
                return@runCatching uploadResult.toString()
            }
            // On success the upload result also carries the gallery status.
            uploadResult.put("gallery", AutoGalleryManager.status(applicationContext, albumId)).toString()
        }.getOrElse {
            JSONObject().put("ok", false).put("message", it.message ?: "Cannot change delivery mode").toString()
        }

        @JavascriptInterface
        fun getAutoUploadStatus(albumId: String): String =
            runCatching { AutoUploadManager.status(applicationContext, albumId).toString() }.getOrDefault("{}")

        @JavascriptInterface
        fun getAutoUploadedFiles(albumId: String): String =
            runCatching { AutoUploadManager.uploadedFiles(applicationContext, albumId).toString() }
                .getOrDefault("[]")

        @JavascriptInterface
        fun registerPublishedGallery(config: String): String = runCatching {
            require(config.length <= 1_048_576)
            // markApplied is false when the gallery is registered here.
            AutoGalleryManager.register(applicationContext, JSONObject(config), markApplied = false)
                .toString()
        }.getOrElse {
            JSONObject().put("ok", false).put("message", it.message ?: "Cannot enable gallery sync").toString()
        }

        @JavascriptInterface
        fun getGalleryAutoStatus(albumId: String): String =
            runCatching { AutoGalleryManager.status(applicationContext, albumId).toString() }
                .getOrDefault("{}")

        @JavascriptInterface
        fun setGalleryAutoSync(albumId: String, enabled: Boolean): String =
            runCatching { AutoGalleryManager.setEnabled(applicationContext, albumId, enabled).toString() }
                .getOrElse {
                    JSONObject().put("ok", false).put("message", it.message ?: "Cannot change gallery sync")
                        .toString()
                }
        @JavascriptInterface
        fun connectGoogleDrive() = runOnUiThread { chooseGoogleAccount() }

        @JavascriptInterface fun prepareDriveUpload(albumId: String, title: String) { runOnUiThread { prepareDriveUploadFor(this@MainActivity, albumId, title) } }

        /**
         * Returns the batch id, or an empty string on failure.
         */
        @JavascriptInterface fun beginDrivePhoto(photoId: String, albumId: String, name: String, size: Long): String =
            runCatching { drive.begin(photoId, albumId, name, size) }.getOrDefault("")

        @JavascriptInterface fun getDrivePhotoStatus(photoId: String, albumId: String): String =
            runCatching { drive.photoStatus(photoId, albumId).toString() }.getOrDefault("{}")

        @JavascriptInterface fun releaseUploadedPhoto(photoId: String, albumId: String): String =
            runCatching { drive.releaseUploadedPhoto(photoId, albumId).toString() }
                .getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "คืนพื้นที่ไม่สำเร็จ").toString() }

        /**
         * Only photos that already have a Drive id can be saved. A save stays pending until the
         * picker returns, and names are cut to 180 characters with a fixed default when blank.
         */
        @JavascriptInterface fun saveUploadedPhoto(photoId: String, albumId: String, name: String) {
            val owner = drive.currentSubject() ?: return
            val driveId = runCatching { drive.photoStatus(photoId, albumId).optString("driveId") }.getOrDefault("")
            if (driveId.isBlank()) return
            runOnUiThread {
                if (pendingPhotoSave != null || drive.currentSubject() != owner) return@runOnUiThread
                pendingPhotoSave = PhotoSave(photoId, albumId, owner)
                // A failed launch clears the pending save so later saves are not blocked.
                if (runCatching { photoSavePicker.launch(name.take(180).ifBlank { "Lumenframe.jpg" }) }.isFailure) {
                    pendingPhotoSave = null
                    cloudError("เปิดหน้าบันทึกภาพไม่สำเร็จ")
                }
            }
        }

        @JavascriptInterface fun prepareInboxAlbum(albumId: String): String =
            runCatching { drive.prepareInboxAlbum(albumId).toString() }
                .getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "เตรียมภาพในมือถือไม่สำเร็จ").toString() }

        @JavascriptInterface fun appendDrivePhoto(id: String, offset: Long, base64: String): Boolean =
            drive.append(id, offset, base64)

        @JavascriptInterface fun uploadDriveAlbum(albumId: String, title: String, selection: String) {
            drive.upload(albumId, title, selection)
        }

        /**
         * requestId must be 32 lowercase hex characters. A false from drive.upload becomes ok
         * false with a wait-or-reconnect message.
         */
        @JavascriptInterface fun retryDrivePhotos(albumId: String, title: String, selection: String, requestId: String): String =
            runCatching {
                require(requestId.matches(Regex("[a-f0-9]{32}")))
                check(drive.upload(albumId, title, selection, requestId)) { "ยังเริ่มส่งไม่ได้ · รอการส่งเดิมหรือเชื่อมบัญชีอีกครั้ง" }
                JSONObject().put("ok", true).toString()
            }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "ส่งอีกครั้งไม่สำเร็จ").toString() }

        /**
         * Stops background work and the camera. Zeroing lastAuthorizationAt stops onResume
         * re-authorizing, and removing lastEmail stops the page-load restore and makes
         * hasRememberedAccount false.
         */
        @JavascriptInterface fun disconnectGoogleDrive() {
            stopService(Intent(this@MainActivity, PhotoWorkService::class.java))
            usbCamera.disconnect()
            lastAuthorizationAt = 0
            drive.disconnect()
            loginGateVisible = true
            getSharedPreferences("obrotia_account", MODE_PRIVATE).edit().remove("lastEmail").apply()
            // FTP is stopped and the bars reset on the UI thread.
            runOnUiThread {
                stopService(Intent(this@MainActivity, FtpService::class.java))
                applySystemBars("auth")
            }
        }

        @JavascriptInterface fun publishGallery(config: String) { drive.publish(config) }

        @JavascriptInterface fun requestAccountQr() { drive.requestAccountQr() }

        @JavascriptInterface fun requestNotifications(payload: String) {
            // Payloads over 20,000 characters are ignored without a message.
            if (payload.length <= 20_000) drive.notifications(payload)
        }

        @JavascriptInterface fun requestDeliveryAlerts(albumIds: String) {
            // Album lists over 120,000 characters are ignored.
            if (albumIds.length <= 120_000) drive.deliveryAlerts(albumIds)
        }

        @JavascriptInterface fun reserveGallery(config: String) { drive.reserveGallery(config) }

        @JavascriptInterface fun updateGalleryDesign(config: String) { drive.updateDesign(config) }

        @JavascriptInterface fun revokeGallery(id: String, albumId: String) { drive.revoke(id, albumId) }

        /**
         * Returns drive's list of album deletions that are still pending.
         */
        @JavascriptInterface fun getPendingAlbumDeletions(): String = drive.pendingAlbumDeletions().toString()

        @JavascriptInterface fun deleteAlbumFromDrive(albumId: String, folderId: String, galleryId: String): String = runCatching { // Stop any FTP or folder import still feeding this album
            // before the album itself is deleted.
            val ftp = FtpService.status()
            if (ftp.optBoolean("running") && ftp.optString("albumId") == albumId) stopService(Intent(this@MainActivity, FtpService::class.java))
            val folder = FolderPhotoService.status(drive.currentSubject())
            if (folder.optString("albumId") == albumId) stopService(Intent(this@MainActivity, FolderPhotoService::class.java))
            // drive.deleteAlbum runs only after any FTP or folder import for this album has been
            // stopped.
            drive.deleteAlbum(albumId, folderId, galleryId).toString()
        }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "ลบอัลบั้มไม่สำเร็จ").toString() }

        @JavascriptInterface fun billingRequest(action: String, config: String) { drive.billingRequest(action, config) }

        @JavascriptInterface fun getMembershipCatalog() { drive.membershipCatalog() }

        @JavascriptInterface fun updateMembershipCatalog(config: String) {
            // Catalogs of 900,000 characters or more are ignored.
            if (config.length < 900_000) drive.membershipCatalog(config)
        }

        @JavascriptInterface fun getAdminAccountReport() { drive.adminReport() }

        @JavascriptInterface fun getAdminAccountDetail(sub: String) { drive.adminAccount(sub) }

        /**
         * Renewal preview, then renew with the returned preview id. A package preview also passes
         * the period.
         */
        @JavascriptInterface fun previewCustomerRenewal(sub: String) { drive.adminAccount(sub, "preview") }

        @JavascriptInterface fun previewCustomerPackage(sub: String, period: String) {
            drive.adminAccount(sub, "preview", period = period)
        }

        @JavascriptInterface fun renewCustomer(sub: String, previewId: String) {
            drive.adminAccount(sub, "renew", previewId)
        }

        /**
         * Returns a fixed gallery base URL string.
         */
        @JavascriptInterface fun galleryBaseUrl(): String = "https://gallery.lumenframe.example"
    }
}
