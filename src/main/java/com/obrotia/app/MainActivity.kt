package com.obrotia.app

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.identity.Identity
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : ComponentActivity() {
  private lateinit var drive: DriveSession
  private lateinit var web: WebView
  private var fileResult: ValueCallback<Array<Uri>>? = null
  private var pendingCameraPermission: PermissionRequest? = null
  private var driveAlbum: String? = null
  private var driveTitle: String? = null
  private var guestbookAuthorizationOwner: String? = null
  private var guestbookAuthorizing = false
  private var pendingGuestbookOwner: String? = null
  private var pendingGuestbookVideo: ByteArray? = null

  private var pendingPhotoSave: PhotoSave? = null
  private var notificationPending = false
  private var authorizing = false
  private var replaceAppSession = false
  private var restoreRequested = false
  private var choosingGoogleAccount = false
  private var lastAuthorizationAt = 0L

  /**
   * Each WebView media resource must have its Android permission. Audio capture maps to
   * RECORD_AUDIO and every other resource maps to CAMERA. The grant also rechecks the session
   * rules and the page URL at result time.
   */
  private val cameraPermission = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { _ ->
    val request = pendingCameraPermission
    // The pending request is cleared before it is used, so a later result cannot grant a request
    // that was already handled.
    pendingCameraPermission = null
    val resources: Array<String>? = request?.resources
    val mediaGranted = resources != null && resources.all { resource ->
      val needsAudio = resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
      val androidPermission = if (needsAudio) Manifest.permission.RECORD_AUDIO else
        Manifest.permission.CAMERA
      checkSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED
    }
    // If no request was pending, nothing is granted or denied. Otherwise, any failed check denies
    // the whole request.
    if (request == null || !mediaGranted || !cameraMediaAllowed(request.resources) ||
      !trusted(web.url.orEmpty())) request?.deny() else request.grant(request.resources)
  }

  private val guestbookVideoPicker = registerForActivityResult(
    ActivityResultContracts.CreateDocument("video/webm")
  ) { uri ->
    val bytes = pendingGuestbookVideo
    val owner = pendingGuestbookOwner
    pendingGuestbookVideo = null
    pendingGuestbookOwner = null
    // The signed-in subject may have changed while the picker was open. The video is written only
    // for the subject that produced it and is otherwise dropped.
    if (uri == null || bytes == null || owner != drive.currentSubject() || !cameraAllowed()) return@registerForActivityResult
    runCatching {
      contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        ?: error("เปิดไฟล์ไม่ได้")
    }.onFailure { error ->
      cloudError("บันทึกวิดีโอไม่สำเร็จ: ${error.message}")
    }
  }

  private var pendingFolderAlbum: String? = null
  private var pendingFolderSubject: String? = null
  private var pendingFolderSource: String = "PhoneFolder"

  private val folderPicker = registerForActivityResult(
    ActivityResultContracts.OpenDocumentTree()
  ) { uri ->
    val album = pendingFolderAlbum
    val subject = pendingFolderSubject
    val source = pendingFolderSource
    pendingFolderAlbum = null
    pendingFolderSubject = null
    if (uri == null || album == null || subject == null) return@registerForActivityResult
    // The folder is ignored if it was picked under a subject that is no longer signed in.
    if (drive.currentSubject() != subject) return@registerForActivityResult
    runCatching {
      val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      contentResolver.takePersistableUriPermission(uri, flags)
      val preferences = getSharedPreferences(scopedDataName("phone_folders"), MODE_PRIVATE)
      // The earlier tree for this subject and album is read before it is overwritten, so
      // startFolder still receives it.
      val previousTree = preferences.getString("$subject:$album", null)
      // commit() writes synchronously, so the new tree and source are stored before startFolder
      // runs.
      preferences.edit()
        .putString("$subject:$album", uri.toString())
        .putString("source:$subject:$album", source)
        .commit()
      startFolder(album, uri, subject, source, previousTree)
    }.onFailure { error ->
      cloudError("เปิดโฟลเดอร์ไม่สำเร็จ: ${error.message}")
    }
  }

  private val photoSavePicker = registerForActivityResult(
    ActivityResultContracts.CreateDocument("image/jpeg")
  ) { uri ->
    val save = pendingPhotoSave
    pendingPhotoSave = null
    // The photo is saved only for the owner that requested it.
    if (uri == null || save == null || drive.currentSubject() != save.owner) return@registerForActivityResult
    drive.saveUploadedPhoto(save.photoId, save.albumId, save.owner, uri)
  }

  /**
   * A single-thread executor runs camera saves one at a time, in the order they were submitted.
   */
  private val cameraSaves = Executors.newSingleThreadExecutor()
  private val pendingCameraSaves = AtomicInteger(0)
  private var pickerMime = "image/jpeg"

  private val guestbookAuthorization = registerForActivityResult(
    ActivityResultContracts.StartIntentSenderForResult()
  ) { result ->
    guestbookAuthorizing = false
    val owner = guestbookAuthorizationOwner
    guestbookAuthorizationOwner = null
    if (result.resultCode != RESULT_OK || owner == null) return@registerForActivityResult
    // The result is discarded if the session changed or lost admin rights during authorization.
    if (drive.currentSubject() != owner || !cameraAllowed()) return@registerForActivityResult
    val granted = runCatching {
      Identity.getAuthorizationClient(this)
        .getAuthorizationResultFromIntent(result.data)
    }
    granted.getOrNull()?.accessToken?.let {
      GuestbookDrive.acceptAuthorization(owner, it)
    }
    granted.exceptionOrNull()?.let {
      cloudError("เชื่อม Drive สำหรับวิดีโออวยพรไม่สำเร็จ")
    }
  }

  private var loginGateVisible = true
  private var usbCamera: UsbCameraImporter? = null
  private var appUpdates: AppUpdates? = null
  private var pendingBoothGif: Pair<String, ByteArray>? = null
  private var pendingQrBytes: ByteArray? = null

  private val googleAccountPicker = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    choosingGoogleAccount = false
    val name = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
    val type = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
    // Only Google-type accounts are accepted. A cancel or any other account returns to the ready
    // step.
    if (result.resultCode != RESULT_OK || name.isNullOrBlank() || type != "com.google") {
      authStep("ready")
      return@registerForActivityResult
    }
    authStep("authorizing")
    authorizeDrive(null, null, account = Account(name, type))
  }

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
    // A token moves on to verification. Without one, the thrown error's message is shown, or else
    // a generic message.
    authorized.getOrNull()?.accessToken?.let { token ->
      authStep("verifying")
      lastAuthorizationAt = System.currentTimeMillis()
      drive.authorized(token, driveAlbum, driveTitle, replaceAppSession)
    } ?: authorized.exceptionOrNull()?.let {
      cloudError("ไม่สามารถขอสิทธิ์ Google Drive ได้: ${it.message}")
    } ?: cloudError("Google ไม่ได้ส่งสิทธิ์การเข้าถึงกลับมา")
  }

  private var pendingFtpAlbum: String? = null

  private val localNetworkPermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    val album = pendingFtpAlbum
    pendingFtpAlbum = null
    // If permission is denied, the FTP service is not started and the denial is only recorded.
    if (!granted || album == null) {
      FtpService.setLastEvent("Local network permission denied")
      return@registerForActivityResult
    }
    launchFtp(album)
  }

  // Audio/video capture needs an admin session.
  private fun cameraAllowed(): Boolean =
    ::drive.isInitialized && drive.currentSubject() != null && drive.status().optBoolean("isAdmin")

  // Photo-only capture needs a signed-in session with the service enabled.
  private fun photoCameraAllowed(): Boolean =
    ::drive.isInitialized && drive.currentSubject() != null && drive.status().optBoolean("enabled")

  /**
   * A request that includes audio needs an admin session. Camera-only requests need just an
   * enabled session.
   */
  private fun cameraMediaAllowed(resources: Array<String>): Boolean =
    if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) cameraAllowed() else photoCameraAllowed()

  companion object {
    const val ASSET_URL = "file:///android_asset/index.html"
  }
}
