/*
 * Process-wide holder that builds the drive session and USB importer on the first attach and
 * forwards their events to whoever attached last. Cloud events are handled here first: connection
 * events are cached for connectedEvent, and session-ending events stop USB watching and the
 * receiver services before the listener hears them. Call attach before using drive, usb or the
 * work checks.
 */
package com.obrotia.app

import android.content.Context
import android.content.Intent
import org.json.JSONObject

object PhotoRuntime {
    private var app: Context? = null
    private var owner: Any? = null
    private var connected: JSONObject? = null
    private var cloudListener: ((JSONObject) -> Unit)? = null
    private var usbListener: ((JSONObject) -> Unit)? = null
    lateinit var drive: DriveSession
        private set
    lateinit var usb: UsbCameraImporter
        private set

    /**
     * Only the first call builds the shared objects from the application context. Every call
     * replaces the owner key and both listeners, so the latest caller receives events.
     */
    @Synchronized
    fun attach(context: Context, key: Any, cloud: (JSONObject) -> Unit, usbEvent: (JSONObject) -> Unit) {
        if (app == null) {
            app = context.applicationContext
            AutoUploadManager.init(app!!)
            BoothCloudQueue.initialize(app!!)
            GuestbookDrive.initialize(app!!)
            drive = DriveSession(app!!) { onCloudEvent(it) }
            usb = UsbCameraImporter(app!!, { drive.currentSubject() }) { onUsbEvent(it) }
            FolderPhotoService.setOwner { drive.currentSubject() }
        }
        owner = key
        cloudListener = cloud
        usbListener = usbEvent
    }

    /**
     * Clears listeners only while the key is still the owner, so a late detach from an older
     * caller keeps a newer caller's listeners.
     */
    @Synchronized
    fun detach(key: Any) { if (owner === key) { owner = null; cloudListener = null; usbListener = null } }

    fun available(): Boolean = app != null
    /**
     * Returns null unless drive reports connected and AppSession is active. Otherwise it returns a
     * copy of the cached event with enabled, isAdmin, remainingMs and plan taken from fresh
     * status.
     */
    fun connectedEvent(): JSONObject? {
        val status = if (::drive.isInitialized) drive.status() else null
        return if (status?.optBoolean("connected") != true || !AppSession.isActive()) null
        else connected?.let { val live = drive.status(); JSONObject(it.toString()).put("enabled", live.optBoolean("enabled"))
            .put("isAdmin", live.optBoolean("isAdmin")).put("remainingMs", live.opt("remainingMs")).put("plan", live.optString("plan")) }
    }
    fun hasReceiverWork(): Boolean = available() && (usb.status().optBoolean("watching") || usb.status().optBoolean("busy") ||
        FtpService.status().optBoolean("running") || FolderPhotoService.status(drive.currentSubject()).optBoolean("running"))
    fun hasUploadWork(): Boolean = available() && (drive.status().optBoolean("uploading") || drive.status().optBoolean("publishing") ||
        AutoUploadManager.hasPendingWork() || BoothCloudQueue.hasPending() || GuestbookDrive.hasPending())

    private fun onUsbEvent(event: JSONObject) { usbListener?.invoke(event) }

    private fun onCloudEvent(event: JSONObject) {
        val type = event.optString("type")
        // A stage event also refreshes the cache, stored with its type rewritten to connected.
        if (type in listOf("connected", "stage")) connected = JSONObject(event.toString()).put("type", "connected")
        if (type in listOf("sessionRevoked", "accessExpired", "sessionOffline")) {
            // Only revocation forgets the cached connection. On offline, PhotoWorkService is also
            // left running.
            if (type == "sessionRevoked") connected = null
            if (::usb.isInitialized) usb.stop()
            app!!.stopService(Intent(app, FtpService::class.java))
            app!!.stopService(Intent(app, FolderPhotoService::class.java))
            if (type != "sessionOffline") app!!.stopService(Intent(app, PhotoWorkService::class.java))
        }
        cloudListener?.invoke(event)
    }

    fun clearConnected() { connected = null }
}
