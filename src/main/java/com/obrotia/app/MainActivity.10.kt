package com.obrotia.app

import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import org.json.JSONObject

// The JavaScript bridge that the web page calls to drive Google Drive uploads, albums,
// galleries, billing and admin actions, and to start or stop the related services.

@Suppress("SpellCheckingInspection")
class MainActivity : ComponentActivity() {
  companion object

  private lateinit var drive: DriveSession
  private var lastAuthorizationAt = 0L
  private var pendingPhotoSave: PhotoSave? = null
  private lateinit var usbCamera: UsbCameraImporter
  private val photoSavePicker: ActivityResultLauncher<String>
  private var loginGateVisible = false

  /**
   * WebView calls these methods on a background thread, so anything that touches the activity or
   * launches UI is posted with runOnUiThread.
   */
  inner class NativeBridge {
    @JavascriptInterface fun prepareDriveUpload(albumId: String, title: String) { runOnUiThread { prepareDriveUploadFor(this@MainActivity, albumId, title) } }

    /**
     * Any failure returns an empty string, and status failures return "{}", so the page always
     * gets a string to parse.
     */
    @JavascriptInterface fun beginDrivePhoto(photoId: String, albumId: String, name: String, size: Long): String =
      runCatching { drive.begin(photoId, albumId, name, size) }.getOrDefault("")

    @JavascriptInterface fun getDrivePhotoStatus(photoId: String, albumId: String): String =
      runCatching { drive.photoStatus(photoId, albumId).toString() }.getOrDefault("{}")

    @JavascriptInterface fun releaseUploadedPhoto(photoId: String, albumId: String): String =
      runCatching { drive.releaseUploadedPhoto(photoId, albumId).toString() }
        .getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "คืนพื้นที่ไม่สำเร็จ").toString() }

    /**
     * Nothing is saved without a signed-in subject and a photo that already has a Drive id.
     */
    @JavascriptInterface fun saveUploadedPhoto(photoId: String, albumId: String, name: String) {
      val owner = drive.currentSubject() ?: return
      val driveId = runCatching { drive.photoStatus(photoId, albumId).optString("driveId") }.getOrDefault("")
      if (driveId.isBlank()) return
      runOnUiThread {
        // This is re-checked on the UI thread: only one save may be pending, and the account may
        // have changed since the background checks.
        if (pendingPhotoSave != null || drive.currentSubject() != owner) return@runOnUiThread
        pendingPhotoSave = PhotoSave(photoId, albumId, owner)
        // The suggested file name is capped at 180 characters, with a default used when it is
        // blank.
        if (runCatching { photoSavePicker.launch(name.take(180).ifBlank { "Lumenframe.jpg" }) }.isFailure) {
          // If the picker fails to open, the pending save is cleared so later saves are not
          // blocked.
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

    @JavascriptInterface fun retryDrivePhotos(albumId: String, title: String, selection: String, requestId: String): String =
      runCatching {
        // The request id must be exactly 32 lowercase hex characters; anything else comes back as
        // ok=false.
        require(requestId.matches(Regex("[a-f0-9]{32}")))
        // upload returns false when a send cannot start, and check turns that into the message the
        // page shows.
        check(drive.upload(albumId, title, selection, requestId)) { "ยังเริ่มส่งไม่ได้ · รอการส่งเดิมหรือเชื่อมบัญชีอีกครั้ง" }
        JSONObject().put("ok", true).toString()
      }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "ส่งอีกครั้งไม่สำเร็จ").toString() }

    @JavascriptInterface fun disconnectGoogleDrive() {
      // Upload work and USB camera import stop before the Drive session is disconnected and the
      // saved email is removed.
      stopService(Intent(this@MainActivity, PhotoWorkService::class.java))
      usbCamera.disconnect()
      lastAuthorizationAt = 0
      drive.disconnect()
      loginGateVisible = true
      getSharedPreferences("obrotia_account", MODE_PRIVATE).edit().remove("lastEmail").apply()
      runOnUiThread {
        stopService(Intent(this@MainActivity, FtpService::class.java))
        applySystemBars("auth")
      }
    }

    @JavascriptInterface fun publishGallery(config: String) { drive.publish(config) }

    @JavascriptInterface fun requestAccountQr() { drive.requestAccountQr() }

    @JavascriptInterface fun requestNotifications(payload: String) {
      // Oversized payloads are dropped silently, with no error sent back.
      if (payload.length <= 20_000) drive.notifications(payload)
    }

    @JavascriptInterface fun requestDeliveryAlerts(albumIds: String) {
      if (albumIds.length <= 120_000) drive.deliveryAlerts(albumIds)
    }

    @JavascriptInterface fun reserveGallery(config: String) { drive.reserveGallery(config) }

    @JavascriptInterface fun updateGalleryDesign(config: String) { drive.updateDesign(config) }

    @JavascriptInterface fun revokeGallery(id: String, albumId: String) { drive.revoke(id, albumId) }

    @JavascriptInterface fun getPendingAlbumDeletions(): String = drive.pendingAlbumDeletions().toString()

    @JavascriptInterface fun deleteAlbumFromDrive(albumId: String, folderId: String, galleryId: String): String = runCatching { // Stop any FTP or folder import still feeding this album
      // before the album itself is deleted.
      val ftp = FtpService.status()
      // FTP is stopped only when it is running for this album, so imports into other albums
      // continue.
      if (ftp.optBoolean("running") && ftp.optString("albumId") == albumId) stopService(Intent(this@MainActivity, FtpService::class.java))
      val folder = FolderPhotoService.status(drive.currentSubject())
      if (folder.optString("albumId") == albumId) stopService(Intent(this@MainActivity, FolderPhotoService::class.java))
      drive.deleteAlbum(albumId, folderId, galleryId).toString()
    }.getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "ลบอัลบั้มไม่สำเร็จ").toString() }

    @JavascriptInterface fun billingRequest(action: String, config: String) { drive.billingRequest(action, config) }

    @JavascriptInterface fun getMembershipCatalog() { drive.membershipCatalog() }

    @JavascriptInterface fun updateMembershipCatalog(config: String) {
      if (config.length < 900_000) drive.membershipCatalog(config)
    }

    @JavascriptInterface fun getAdminAccountReport() { drive.adminReport() }

    @JavascriptInterface fun getAdminAccountDetail(sub: String) { drive.adminAccount(sub) }

    @JavascriptInterface fun previewCustomerRenewal(sub: String) { drive.adminAccount(sub, "preview") }

    @JavascriptInterface fun previewCustomerPackage(sub: String, period: String) {
      drive.adminAccount(sub, "preview", period = period)
    }

    @JavascriptInterface fun renewCustomer(sub: String, previewId: String) {
      drive.adminAccount(sub, "renew", previewId)
    }

    @JavascriptInterface fun galleryBaseUrl(): String = "https://gallery.lumenframe.example"
  }

}
