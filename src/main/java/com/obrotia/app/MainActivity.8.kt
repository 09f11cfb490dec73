package com.obrotia.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    companion object
    inner class NativeBridge {
        @JavascriptInterface fun hasRememberedAccount(): Boolean =
            AppSession.hasSavedSession() && !getSharedPreferences("obrotia_account", 0).getString("lastEmail", null).isNullOrBlank()
        @JavascriptInterface fun setSystemBars(theme: String) = runOnUiThread {
            if (trusted(web.url.orEmpty())) {
                applySystemBars(if (loginGateVisible) "auth" else theme)
            }
        }
        @JavascriptInterface fun syncAccountAlbums(payload: String) {
            drive.syncAccountAlbums(payload)
        }
        @JavascriptInterface fun openPhotoPicker() = runOnUiThread {
            if (trusted(web.url.orEmpty())) {
                web.evaluateJavascript("document.getElementById('fileInput').click()", null)
            }
        }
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
        @JavascriptInterface fun startFtp(albumId: String): String {
            if (!albumId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
                return """{"ok":false,"message":"Choose an album first"}"""
            }
            if (drive.currentSubject() == null) {
                return """{"ok":false,"message":"กรุณาเชื่อม Google และตรวจสิทธิ์แพ็กเกจ"}"""
            }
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
        @JavascriptInterface fun resumePhoneFolder(albumId: String) {
            runOnUiThread {
                val subject = drive.currentSubject()
                if (subject == null || !albumId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return@runOnUiThread
                val stored = getSharedPreferences(scopedDataName("phone_folders"), 0)
                    .getString("$subject:$albumId", null)
                if (stored == null) {
                    cloudError("เลือกโฟลเดอร์ก่อน")
                    return@runOnUiThread
                }
                runCatching {
                    startFolder(albumId, Uri.parse(stored), subject,
                        getSharedPreferences(scopedDataName("phone_folders"), 0)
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
        @JavascriptInterface fun connectUsbCamera(albumId: String, deviceId: String, mode: String): String {
            if (drive.currentSubject() == null || !albumId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
                return """{"ok":false,"message":"เข้าสู่ระบบและเลือกอัลบั้มก่อน"}"""
            }
            runOnUiThread {
                runCatching { usbCamera.connect(albumId, deviceId, mode) }.onSuccess {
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
    }
}
