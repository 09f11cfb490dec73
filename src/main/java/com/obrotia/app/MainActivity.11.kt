package com.obrotia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    companion object { private const val GUIDANCE_URL=""; private const val GALLERY_ORIGIN=""; private const val CLOUD_NAMESPACE="cloudflare-v1" }
    private data class PhotoSave(val photoId:String, val albumId:String, val owner:String)
    private var notificationPending=false
    private var pendingQrBytes:ByteArray?=null
    private lateinit var web:WebView
    private val notification:ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()){ ok->notificationPending=false; if(ok && Build.VERSION.SDK_INT>=33){PushWorker.schedule(this); PushWorker.refresh(this)}; web.evaluateJavascript("window.onNativeNotificationPermission?.(${if(ok)"true" else "false"})", null) }
    private val qrSavePicker:ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("image/png")){uri->
        val bytes=pendingQrBytes; pendingQrBytes=null
        val target=uri?.takeIf{bytes!=null && trusted(web.url ?: "")}?:run{web.evaluateJavascript("window.onObroTiaQrSaved?.(false)",null);return@registerForActivityResult}
        thread{runCatching{contentResolver.openOutputStream(target)!!.use{it.write(bytes)}}.onSuccess{runOnUiThread{web.evaluateJavascript("window.onObroTiaQrSaved?.(true)",null)}}.onFailure{runOnUiThread{web.evaluateJavascript("window.onObroTiaQrSaved?.(false)",null)}}}
    }
    // Methods the web page calls through the JavaScript bridge.
    inner class NativeBridge { @JavascriptInterface fun galleryHostingReady()=GALLERY_ORIGIN.isNotBlank(); @JavascriptInterface fun dataNamespace()=CLOUD_NAMESPACE
        @JavascriptInterface fun openServiceInfo(page:String){ if(page in setOf("privacy.html","terms.html") && GUIDANCE_URL.isNotBlank()) runOnUiThread{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("$GUIDANCE_URL$page")))} }
        private fun validGalleryLink(url:String)=GALLERY_ORIGIN.isNotBlank() && setOf(GALLERY_ORIGIN,"https://photo-gallery.example").any{url.matches(Regex(Regex.escape(it)+"/(?:g/|q/account/)[a-f0-9]{48}/"))}
        @JavascriptInterface fun openGalleryLink(url:String){ if(!validGalleryLink(url)) return; runOnUiThread{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))} }
        @JavascriptInterface fun shareGalleryLink(url:String){ if(!validGalleryLink(url)) return; runOnUiThread{startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,url),"Share gallery"))} }
        @JavascriptInterface fun shareGalleryQr(data:String){ val activityContext=this@MainActivity; runCatching{require(data.startsWith("data:image/png;base64,") && data.length<2_000_000); val bytes=Base64.decode(data.substringAfter(','),Base64.DEFAULT); require(bytes.take(8).toByteArray().contentEquals(byteArrayOf())); val image=File(cacheDir,"share").apply{mkdirs()}.resolve("gallery-qr.png").apply{writeBytes(bytes)}; val uri=FileProvider.getUriForFile(activityContext,"$packageName.share",image); runOnUiThread{startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Share QR code"))}} }
        @JavascriptInterface fun saveGalleryQr(data:String){ runCatching{require(data.startsWith("data:image/png;base64,") && data.length<2_000_000); val bytes=Base64.decode(data.substringAfter(','),Base64.DEFAULT); require(bytes.take(8).toByteArray().contentEquals(byteArrayOf())); runOnUiThread{if(trusted(web.url ?: "") && pendingQrBytes==null){pendingQrBytes=bytes; qrSavePicker.launch("")}}} }
        @JavascriptInterface fun requestNotificationPermission(){runOnUiThread{if(!trusted(web.url ?: "") || notificationPending) return@runOnUiThread; if(Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ notificationPending=true; notification.launch(Manifest.permission.POST_NOTIFICATIONS) } else web.evaluateJavascript("window.onNativeNotificationPermission?.(true)",null)}}
    }
}
