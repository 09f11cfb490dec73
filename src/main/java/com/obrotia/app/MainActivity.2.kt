package com.obrotia.app

import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    lateinit var web: WebView
    private lateinit var drive: DriveSession
    private var fileResult: ValueCallback<Array<Uri>>? = null
    private var pendingBoothGif: Pair<String, ByteArray>? = null
    private var pendingQrBytes: ByteArray? = null
    private var notificationPending = false
    private var replaceAppSession = false
    private var driveAlbum: String? = null
    private var driveTitle: String? = null
    private var pickerMime = "image/jpeg"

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
                        // A first read shorter than 8 bytes rejects the file.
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
        // An empty selection is passed as null, not an empty array; the callback is then cleared
        // so it is answered only once.
        fileResult?.onReceiveValue(accepted.takeIf(List<Uri>::isNotEmpty)?.toTypedArray())
        fileResult = null
    }

    private val notification = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notificationPending = false
        // The Boolean is inlined as JavaScript true or false; nothing runs if the page defines no
        // handler.
        web.evaluateJavascript("window.onNativeNotificationPermission?.($granted)", null)
    }

    private val boothGifPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("image/gif")
    ) { uri ->
        val pending = pendingBoothGif
        // Cleared before any check, so a cancelled or failed save never leaves bytes for a later
        // result.
        pendingBoothGif = null
        // Written only if the camera is still allowed and the current subject still matches the
        // one the GIF was made for.
        val saved = uri != null && pending != null && cameraAllowed() &&
            drive.currentSubject() == pending.first &&
            runCatching {
                // A null stream makes this false, so it counts as not saved.
                contentResolver.openOutputStream(uri)?.use { it.write(pending.second) } != null
            }.getOrDefault(false)
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('booth-gif-saved',{detail:{saved:$saved}}))",
            null,
        )
    }

    private val qrSavePicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        val bytes = pendingQrBytes
        pendingQrBytes = null
        val saved = uri != null && bytes != null && runCatching {
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        }.getOrDefault(false)
        web.evaluateJavascript("window.onShowcaseQrSaved?.($saved)", null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("replaceAppSession", replaceAppSession)
        outState.putString("driveAlbum", driveAlbum)
        outState.putString("driveTitle", driveTitle)
        super.onSaveInstanceState(outState)
    }

    companion object
}
