package com.obrotia.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpEvent
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.obrotia.app.sony.SonyPtpTransport
import com.obrotia.app.sony.SonyReceiveRules

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

class UsbCameraImporter(
  context: Context,
  private val owner: () -> String?,
  private val emit: (JSONObject) -> Unit
) {
  internal data class Photo(val handle: Int, val storage: Int, val name: String, val size: Long, val created: Long)

  private val app = context.applicationContext
  private val manager = app.getSystemService(UsbManager::class.java)
  private val executor = Executors.newSingleThreadExecutor()
  private val eventExecutor = Executors.newSingleThreadExecutor()
  /**
   * Bounded wake queue for the watch loops. offer() drops a value when all 64 slots are full, and
   * polling still finds that object. A value of 0 is only a wake-up from stop() and is never
   * treated as a handle.
   */
  private val eventWake = LinkedBlockingQueue<Int>(64)
  @Volatile private var detection = "polling"
  @Volatile private var cameraName = ""
  @Volatile private var storageNames = ""
  private var baseline = IntArray(0)
  private var storageIds = IntArray(0)
  private val debugLock = Any()
  private val debug = ArrayDeque<JSONObject>()
  @Volatile private var lastInventory = ""
  private val permissionAction = "${app.packageName}.USB_CAMERA_PERMISSION"
  private val cancelled = AtomicBoolean(false)
  @Volatile private var closed = false
  @Volatile private var state = "idle"
  @Volatile private var message = "เสียบกล้อง USB แล้วแตะเชื่อมต่อ"
  @Volatile private var album = ""
  @Volatile private var subject = ""
  @Volatile private var deviceName = ""
  @Volatile private var pendingDevice = ""
  @Volatile private var armedAlbum = ""
  @Volatile private var armedSubject = ""
  @Volatile private var armedMode = ""
  @Volatile private var receiveMode = ""
  @Volatile private var protocol = ""
  private var sony: SonyPtpTransport? = null
  private var cameraIdentity = ""
  @Volatile private var opened = false
  @Volatile private var busy = false
  @Volatile private var watching = false
  @Volatile private var eventSignal: CancellationSignal? = null
  @Volatile private var imported = 0
  @Volatile private var skipped = 0
  @Volatile private var failed = 0
  @Volatile private var photos: List<Photo> = emptyList()
  private val importedKeys = mutableSetOf<String>()

  private fun trace(step: String, value: Any?) {
    val entry = JSONObject()
      .put("time", System.currentTimeMillis())
      .put("step", step)
      .put("value", value ?: JSONObject.NULL)
    synchronized(debugLock) {
      debug.addLast(entry)
      // Keeps only the newest 250 entries.
      while (debug.size > 250) debug.removeFirst()
    }
    Log.i("ObrotiaUSB", "$step: ${value ?: "null"}")
  }

  fun diagnostics(): JSONObject = JSONObject()
    .put("status", status())
    .put("devices", devices())
    .put("log", synchronized(debugLock) { JSONArray(debug.toList()) })

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == permissionAction && !closed) {
        // An empty pendingDevice means no request is outstanding, for example after disconnect()
        // cleared it. The broadcast is then ignored.
        if (pendingDevice.isEmpty()) return
        val device = manager.deviceList[pendingDevice]
        pendingDevice = ""
        trace("USB_PERMISSION", device != null && manager.hasPermission(device))
        if (device != null && manager.hasPermission(device)) open(device) else {
          armedAlbum = ""
          armedSubject = ""
          armedMode = ""
          update("denied", "ยังไม่ได้อนุญาตให้ Obrotia เข้าถึงกล้อง USB")
        }
      } else if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && armedAlbum.isNotEmpty() && owner() == armedSubject && !busy && !watching && state != "permission") {
        val candidates = manager.deviceList.values.filter { supportsMode(it, armedMode) }
        // A connection is made only when exactly one attached device fits the armed mode. With
        // none or several, nothing happens.
        if (candidates.size == 1) connect(armedAlbum, candidates.single().deviceName, armedMode)
      } else if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED && manager.deviceList[deviceName] == null && deviceName.isNotEmpty()) {
        disconnect("disconnected", "ถอดกล้อง USB แล้ว · ภาพที่รับสำเร็จยังอยู่ในอัลบั้ม")
      }
    }
  }

  init {
    val filter = IntentFilter().apply {
      addAction(permissionAction)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    }
    ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  private fun interfaces(device: UsbDevice): List<UsbCameraCompatibility.Interface> =
    (0 until device.interfaceCount).map { index ->
      val usbInterface = device.getInterface(index)
      UsbCameraCompatibility.Interface(
        usbInterface.interfaceClass, usbInterface.interfaceSubclass, usbInterface.interfaceProtocol
      )
    }

  /**
   * Interface class 6 is the USB still-image class, and vendor 0x054C is required as well.
   */
  private fun isSony(device: UsbDevice) =
    device.vendorId == 0x054C && interfaces(device).any { it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }

  private fun supportsMode(device: UsbDevice, mode: String) = when (mode) {
    "pc-remote" -> isSony(device)
    "mtp" -> UsbCameraCompatibility.mode(interfaces(device)) == "mtp-ptp"
    else -> false
  }

  private fun supported(device: UsbDevice) =
    supportsMode(device, "pc-remote") || supportsMode(device, "mtp")

  fun devices(): JSONArray = JSONArray().also { array ->
    manager.deviceList.values.forEach { device ->
      val interfaceRows = interfaces(device)
      array.put(JSONObject()
        .put("id", device.deviceName)
        .put("name", device.productName ?: "USB camera")
        .put("mode", UsbCameraCompatibility.suggestedReceiveMode(device.vendorId, device.productId, interfaceRows))
        .put("pcRemoteSupported", isSony(device))
        .put("vendorId", device.vendorId)
        .put("productId", device.productId)
        .put("deviceClass", device.deviceClass)
        .put("interfaceCount", device.interfaceCount)
        .put("interfaces", JSONArray().apply {
          interfaceRows.forEach { usb -> put(JSONObject().put("class", usb.interfaceClass).put("subclass", usb.subclass).put("protocol", usb.protocol)) }
        })
        .put("supported", supported(device))
        .put("permission", manager.hasPermission(device)))
    }
  }.also { current ->
    val text = current.toString()
    // Logs the inventory only when it changes, so repeated devices() calls do not flood the log.
    if (text != lastInventory) {
      lastInventory = text
      trace("USB_INVENTORY", text)
    }
  }

  fun status(): JSONObject = JSONObject()
    .put("state", state)
    .put("message", message)
    .put("albumId", album)
    .put("imported", imported)
    .put("skipped", skipped)
    .put("failed", failed)
    .put("watching", watching)
    .put("busy", busy)
    .put("count", photos.size)
    .put("connected", opened)
    .put("camera", cameraName)
    .put("storage", storageNames)
    .put("detection", detection)
    .put("protocol", protocol)
    .put("mode", receiveMode)

  private fun update(next: String, text: String) {
    state = next
    message = text
    if (!closed) emit(status().put("type", "status"))
  }

  @Synchronized
  fun arm(albumId: String, mode: String): JSONObject {
    require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
    require(mode == "mtp" || mode == "pc-remote")
    val uid = owner() ?: return JSONObject().put("ok", false)
    // A new album, account or mode is refused while a session is active. Re-arming the same target
    // is allowed.
    if ((busy || watching || opened) && !(album == albumId && subject == uid && receiveMode == mode)) {
      return JSONObject().put("ok", false).put("message", "หยุดการรับภาพ USB เดิมก่อนเปลี่ยนโหมดหรืออัลบั้ม")
    }
    armedAlbum = albumId
    armedSubject = uid
    armedMode = mode
    return JSONObject().put("ok", true)
  }

  @Synchronized
  fun connect(albumId: String, id: String, mode: String): JSONObject {
    if (closed || busy || watching || state == "permission") return JSONObject().put("ok", false).put("message", "หยุดการรับภาพปัจจุบันก่อน")
    require(albumId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
    require(mode == "mtp" || mode == "pc-remote")
    val uid = owner() ?: return JSONObject().put("ok", false).put("message", "เข้าสู่ระบบ Google ก่อนเชื่อมกล้อง")
    val device = manager.deviceList[id] ?: return JSONObject().put("ok", false).put("message", "Android ไม่พบกล้อง USB · ตรวจสายและ OTG")
    if (!supportsMode(device, mode)) return JSONObject().put("ok", false).put("message", if (mode == "pc-remote") "PC Remote รองรับ Sony ที่เปิดโหมด PC Remote เท่านั้น" else "กล้องไม่เปิด MTP/PTP · เปลี่ยน USB Connection เป็น MTP")
    val compatibleMode = UsbCameraCompatibility.suggestedReceiveMode(device.vendorId, device.productId, interfaces(device))
    // For these two Sony product ids, the suggested mode must equal the requested one. Otherwise
    // the user is told to switch the camera's USB Connection setting and replug.
    if (device.vendorId == 0x054C && device.productId in setOf(0x0C34, 0x0C03) && compatibleMode != mode) {
      return JSONObject().put("ok", false).put("message", if (mode == "mtp") "กล้อง Sony ยังอยู่ใน PC Remote · เปลี่ยน USB Connection เป็น MTP แล้วเสียบใหม่" else "กล้อง Sony ยังอยู่ใน MTP · เปลี่ยน USB Connection เป็น PC Remote แล้วเสียบใหม่")
    }
    album = albumId
    subject = uid
    cancelled.set(false)
    receiveMode = mode
    deviceName = id
    // The log is cleared per connection, so diagnostics cover only this attempt.
    synchronized(debugLock) { debug.clear() }
    trace("USB", JSONObject()
      .put("VID", device.vendorId)
      .put("PID", device.productId)
      .put("deviceClass", device.deviceClass)
      .put("interfaceCount", device.interfaceCount))
    interfaces(device).forEachIndexed { index, usbInterface ->
      trace("interface[$index]", "${usbInterface.interfaceClass}/${usbInterface.subclass}/${usbInterface.protocol}")
    }
    if (manager.hasPermission(device)) open(device) else {
      pendingDevice = id
      update("permission", "รออนุญาตเข้าถึงกล้อง USB")
      val intent = Intent(permissionAction).setPackage(app.packageName)
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. The device being
      // requested is tracked in pendingDevice, not in the intent.
      val permission = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      manager.requestPermission(device, permission)
    }
    return JSONObject().put("ok", true)
  }

  private fun open(device: UsbDevice) {
    if (closed) return
    // Set before queuing, so connect() and importSelection() are refused until the task's finally
    // block clears it.
    busy = true
    executor.execute {
      try {
        // Closes any previous session on the executor thread before a new one is opened.
        release()
        // Checked again on the executor, because a permission dialog or an earlier task can delay
        // this block after connect().
        if (owner() != subject || cancelled.get()) throw IllegalStateException("บัญชีเปลี่ยนหรือยกเลิกการเชื่อมต่อ")
        update("connecting", "กำลังเปิดกล้อง ${device.productName ?: "USB"}")
        if (receiveMode == "pc-remote") {
          receiveSony(device)
          return@execute
        }
        protocol = "MTP"
        detection = "card-import"
        // Card import only goes ahead once automatic sending is paused for this album and account.
        // A refusal aborts the connection.
        val filePolicy = AutoUploadManager.pauseForCardImport(app, album, subject)
        if (!filePolicy.optBoolean("ok")) throw IllegalStateException(
          "พักการส่งภาพไม่สำเร็จ · กรุณาเชื่อมบัญชีเดิม"
        )
        val connection = manager.openDevice(device) ?: throw IllegalStateException("เปิด USB ไม่ได้ · ปิดแอปอื่นที่กำลังใช้กล้อง")
        val mtp = MtpDevice(device)
        val opened = mtp.open(connection)
        trace("MtpDevice.open", opened)
        if (!opened) throw IllegalStateException("พบกล้อง แต่ยังเปิด MTP ไม่สำเร็จ")
        // Stored before the storage checks below, so that a failure there still reaches release()
        // in the catch, which closes this session.
        this.mtp = mtp
        deviceName = device.deviceName
        val info = mtp.deviceInfo
        trace("DeviceInfo", info?.let { JSONObject().put("manufacturer", it.manufacturer).put("model", it.model).put("version", it.version) })
        val roots = mtp.storageIds
        trace("StorageIds", roots?.toList()?.let { JSONArray(it) })
        if (roots == null) throw IllegalStateException(if (info == null) "พบกล้อง USB แต่กล้องยังไม่ตอบคำสั่ง MTP · ตรวจโหมด USB ในกล้องแล้วเสียบใหม่" else "กล้องตอบข้อมูลอุปกรณ์ แต่ยังไม่ส่งรายการการ์ดผ่าน MTP")
        storageIds = roots
        if (roots.isEmpty()) throw IllegalStateException("กล้องตอบ MTP แต่ไม่พบการ์ดที่กล้องเปิดให้อ่าน")
        this.opened = true
        trace("MTP_PROTOCOL_READY", true)
        cameraName = info?.model ?: device.productName ?: "USB Camera"
        // Part of every dedupe key. Without a serial number, two cameras of the same model share
        // keys.
        cameraIdentity = "${device.vendorId}:${device.productId}:${info?.serialNumber ?: cameraName}"
        storageNames = roots.joinToString(", ") {
          val storage = mtp.getStorageInfo(it)
          trace("StorageInfo", JSONObject().put("id", it).put("description", storage?.description ?: JSONObject.NULL))
          // Fallback label in hex. A storage id of 0x00010001 becomes "Storage 10001".
          storage?.description?.takeIf(String::isNotBlank) ?: "Storage ${Integer.toUnsignedString(it, 16)}"
        }
        // Counters restart with each connection.
        imported = 0; skipped = 0; failed = 0
        loadImportedKeys()
        photos = emptyList()
        update("importing", "กำลังอ่านการ์ดและนำ JPEG เข้าอัลบั้ม · ภาพที่รับครบจะขึ้นรอส่งทันที")
        trace("MTP_AUTO_IMPORT_START", roots.toList())
        // The list grows while copying, so page() sees a partial list during the scan. It is then
        // replaced by the complete list, sorted newest first.
        photos = scan(mtp) { photo ->
          photos = photos + photo
          copy(mtp, photo)
        }
        trace("JPEG_COUNT", photos.size)
        if (cancelled.get() || owner() != subject) throw IllegalStateException("ยกเลิกการเชื่อมต่อ")
        update("ready", "JPEG ในการ์ด ${photos.size} ภาพ · นำเข้า $imported · มีอยู่แล้ว $skipped · ผิดพลาด $failed ภาพ")
        trace("MTP_AUTO_IMPORT_DONE", JSONObject().put("imported", imported).put("skipped", skipped).put("failed", failed))
      } catch (e: Exception) {
        trace("OPEN_ERROR", e.message)
        // Clears the armed target, so a later attach broadcast does not reconnect automatically
        // after a failure.
        armedAlbum = ""; armedSubject = ""; armedMode = ""
        release()
        // After a cancel, no error is shown. The state posted by disconnect() stays in place.
        if (!cancelled.get()) update("error", e.message ?: "เชื่อมกล้อง USB ไม่สำเร็จ")
      } finally {
        busy = false
        if (!closed) emit(status().put("type", "status"))
      }
    }
  }

  private fun receiveSony(device: UsbDevice) {
    protocol = "Sony PC Remote"
    detection = "Sony D215 polling ทุก 1 วินาที"
    cameraName = device.productName ?: "Sony USB Camera"
    cameraIdentity = "${device.vendorId}:${device.productId}:$cameraName"
    update("connecting", "กำลังเปิด Sony PC Remote · ตั้ง USB Connection = PC Remote")
    val transport = SonyPtpTransport.open(manager, device) { trace("SonyPCRemote", it) }
    sony = transport
    // The transport checks this between steps, so a cancel, close or account change ends a Sony
    // session.
    transport.keepRunning = { !cancelled.get() && !closed && owner() == subject }
    transport.authenticate()
    transport.prepareBodyReceive()
    if (!transport.keepRunning()) throw IllegalStateException("ยกเลิกการรับภาพ")
    cameraName = transport.deviceInfo?.model?.takeIf(String::isNotBlank) ?: cameraName
    cameraIdentity = "${device.vendorId}:${device.productId}:$cameraName"
    trace("PC_REMOTE_OPEN", true)
    opened = true
    watching = true
    imported = 0; skipped = 0; failed = 0
    importedKeys.clear()
    val inbox = FtpInbox(app)
    val rows = inbox.list(false, subject)
    for (index in 0 until rows.length()) importedKeys.add(rows.getJSONObject(index).optString("externalKey"))
    while (watching && transport.keepRunning()) {
      update("watching", "USB Camera ● เชื่อมต่อแล้ว\n$cameraName · Sony PC Remote\nรอภาพจากชัตเตอร์กล้อง · รับแล้ว $imported ภาพ")
      // Keeps at least 128 MiB free before waiting for the next capture.
      if (app.filesDir.usableSpace <= 128L * 1024L * 1024L) throw IllegalStateException("พื้นที่มือถือไม่พอสำหรับรับภาพใหม่")
      val capture = transport.pollCapturedFile(inbox.staging)
      if (capture == null) {
        // Waits up to 1 second between polls. The 0 offered by stop() ends the wait early.
        eventWake.poll(1, java.util.concurrent.TimeUnit.SECONDS)
        continue
      }
      try {
        trace("NEW_SONY_CAPTURE", JSONObject().put("name", transport.captureName).put("bytes", capture.length()))
        if (!transport.keepRunning()) throw IllegalStateException("ยกเลิกการรับภาพ")
        val key = SonyReceiveRules.contentKey(subject, album, cameraIdentity, capture)
        // The finally block below still deletes the capture when a duplicate is skipped.
        if (key in importedKeys) {
          skipped++
          trace("SONY_DUPLICATE", key.take(12))
          continue
        }
        val name = UsbPhotoRules.jpegName(transport.captureName, MtpConstants.FORMAT_EXIF_JPEG) ?: "sony-${System.currentTimeMillis()}.jpg"
        val bytes = capture.length()
        if (!transport.keepRunning()) throw IllegalStateException("ยกเลิกการรับภาพ")
        val id = inbox.commit(capture, name, album, subject, "USB", key)
        importedKeys.add(key)
        imported++
        AutoUploadManager.received(app)
        trace("SONY_IMPORT", JSONObject().put("result", true).put("bytes", bytes).put("inboxId", id))
        emit(JSONObject().put("type", "imported").put("albumId", album).put("inboxId", id))
      } catch (e: Exception) {
        failed++
        trace("SONY_IMPORT_ERROR", e.message)
        // Rethrown, so one failed capture ends the Sony session. The catch in open() then releases
        // it and reports the error.
        throw e
      } finally {
        capture.delete()
      }
    }
    watching = false
    release()
  }

  private fun scan(session: MtpDevice, onPhoto: (Photo) -> Unit): List<Photo> {
    val found = mutableListOf<Photo>()
    if (storageIds.isEmpty()) throw IllegalStateException("ไม่พบการ์ดที่กล้องเปิดให้อ่านผ่าน USB")
    val result = MtpCardScanner.scan(
      storageIds, { storage, parent ->
        val handles = UsbCameraCompatibility.handles(
          { session.getObjectHandles(storage, 0, parent) },
          { session.getObjectHandles(storage, MtpConstants.FORMAT_EXIF_JPEG, parent) }
        )
        trace("ObjectHandles", JSONObject().put("storage", storage).put("parent", parent).put("count", handles?.size ?: JSONObject.NULL))
        handles
      },
      { handle ->
        session.getObjectInfo(handle).also { info ->
          trace("ObjectInfo", JSONObject()
            .put("handle", handle)
            .put("format", info?.format ?: -1)
            .put("size", info?.compressedSizeLong ?: -1L))
        }?.let {
          MtpCardScanner.ObjectInfo(
            handle, it.storageId, it.name.orEmpty(), it.format,
            it.compressedSizeLong, it.dateCreated
          )
        }
      },
      { if (cancelled.get() || owner() != subject) throw IllegalStateException("ยกเลิกการรับภาพ") },
      { item ->
        val photo = Photo(item.handle, item.storage, item.name, item.size, item.created)
        found.add(photo)
        onPhoto(photo)
      }
    )
    if (result.readableStorages <= 0) throw IllegalStateException(
      "กล้องไม่เปิดให้อ่านรายการภาพในโหมดนี้ · ลอง MTP/PTP หรือการ์ดรีดเดอร์"
    )
    // Zero JPEGs is accepted only when every object could be read. An empty card is valid, but an
    // unanswered ObjectInfo is not.
    if (result.jpegCount <= 0 && result.unreadableObjects != 0) {
      throw IllegalStateException("กล้องส่งรายการไฟล์แล้ว แต่ยังไม่ตอบข้อมูลภาพ JPEG")
    }
    // Every handle seen during the scan, JPEG or not. The watch loop only treats handles outside
    // this set as new.
    baseline = result.handles.toIntArray()
    trace("MTP_SCAN", JSONObject()
      .put("handles", result.handles.size)
      .put("jpeg", result.jpegCount)
      .put("unreadableObjects", result.unreadableObjects))
    return found.sortedByDescending { it.created }
  }

  private fun photo(session: MtpDevice, handle: Int): Photo? {
    val info = session.getObjectInfo(handle)
    trace("ObjectInfo", JSONObject()
      .put("handle", handle)
      .put("format", info?.format ?: -1)
      .put("size", info?.compressedSizeLong ?: -1L))
    info ?: return null
    val name = UsbPhotoRules.jpegName(info.name.orEmpty(), info.format) ?: return null
    if (!UsbPhotoRules.accepts(name, info.compressedSizeLong)) return null
    return Photo(handle, info.storageId, name, info.compressedSizeLong, info.dateCreated)
  }

  private fun thumbnail(session: MtpDevice, handle: Int) {
    val bytes = runCatching { session.getThumbnail(handle) }.getOrNull()
    trace("Thumbnail", JSONObject().put("handle", handle).put("bytes", bytes?.size ?: 0))
    // Only thumbnails of 1 byte to 2 MiB are sent. Anything missing or larger is dropped.
    if (bytes == null || bytes.size !in 1..(2 * 1024 * 1024) || cancelled.get() || owner() != subject || closed) return
    emit(JSONObject().put("type", "thumbnail").put("albumId", album).put("handle", handle).put("data", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
  }

  fun requestThumbnail(handle: Int): JSONObject {
    // Thumbnails are served only in the ready state, and only for handles in the current list.
    if (!opened || state != "ready" || owner() != subject || photos.none { it.handle == handle }) return JSONObject().put("ok", false)
    executor.execute { if (!cancelled.get() && owner() == subject) mtp?.let { thumbnail(it, handle) } }
    return JSONObject().put("ok", true)
  }

  fun page(offset: Int): JSONObject {
    check(owner() == subject && subject.isNotBlank()) { "บัญชีเปลี่ยน กรุณาเชื่อมกล้องใหม่" }
    val all = photos
    require(offset >= 0)
    // Pages of 100. With 250 photos and offset 200, this returns 50 and next is 250, which equals
    // total at the end.
    val slice = all.drop(offset).take(100)
    return JSONObject().put("photos", JSONArray().also { array ->
      slice.forEach { photo ->
        array.put(JSONObject()
          .put("handle", photo.handle)
          .put("name", photo.name)
          .put("size", photo.size)
          .put("createdAt", photo.created))
      }
    }).put("total", all.size).put("next", offset + slice.size)
  }

  private fun startEvents(session: MtpDevice) {
    val signal = CancellationSignal().also { eventSignal = it }
    detection = "polling สำรองทุก 2 วินาที"
    eventExecutor.execute {
      try {
        trace("readEvent", "starting; polling watchdog enabled")
        while (watching && !cancelled.get() && !signal.isCanceled && owner() == subject) {
          // Blocks until an event arrives or the signal is cancelled. A cancel ends the loop
          // through the catch without logging anything.
          val event = session.readEvent(signal)
          trace("MtpEvent", event.eventCode)
          if (event.eventCode == MtpEvent.EVENT_OBJECT_ADDED) {
            trace("ObjectAdded", event.objectHandle)
            detection = "ObjectAdded + polling สำรอง"
            eventWake.offer(event.objectHandle)
          }
        }
      } catch (e: Exception) {
        if (!signal.isCanceled) trace("readEvent fallback", "${e.javaClass.simpleName}: ${e.message}")
      }
    }
  }

  /**
   * Parent 0 asks for every object on the storage. A storage that returns null is skipped. The
   * method throws only when no storage is readable, and it returns what it has when cancelled.
   */
  private fun currentHandles(session: MtpDevice): IntArray {
    val handles = mutableListOf<Int>()
    var readableStorages = 0
    for (storage in storageIds) {
      if (cancelled.get()) break
      val known = UsbCameraCompatibility.handles(
        { session.getObjectHandles(storage, 0, 0) },
        { session.getObjectHandles(storage, MtpConstants.FORMAT_EXIF_JPEG, 0) }
      )
      if (known != null) {
        readableStorages++
        handles.addAll(known.toList())
      }
    }
    if (readableStorages <= 0 && !cancelled.get()) {
      throw IllegalStateException("อ่าน ObjectHandles ระหว่างรับภาพใหม่ไม่ได้")
    }
    // The two queries can return the same handle, so duplicates are removed.
    return handles.distinct().toIntArray()
  }

  @Synchronized
  fun importSelection(handlesJson: String, watch: Boolean): JSONObject {
    if (busy || watching || state != "ready" || mtp == null) return JSONObject().put("ok", false).put("message", "รอให้กล้องพร้อมก่อน")
    // Caps the request body at 100000 characters.
    require(handlesJson.length <= 100000)
    val selected = if (handlesJson == "all") photos.map { it.handle }.toSet()
    else JSONArray(handlesJson).let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() }
    val valid = photos.mapTo(mutableSetOf()) { it.handle }
    // Only handles from the current list are accepted. A list that changed since it was shown is
    // refused.
    require(selected.all(valid::contains)) { "รายการภาพเปลี่ยน กรุณาเชื่อมต่ออีกครั้ง" }
    check(owner() == subject) { "บัญชีเปลี่ยน กรุณาเชื่อมต่อใหม่" }
    busy = true
    cancelled.set(false)
    watching = watch
    imported = 0; skipped = 0; failed = 0
    executor.execute {
      try {
        val session = checkNotNull(mtp)
        receiveMtpSelection(session, selected, watch)
      } catch (e: Exception) {
        trace("IMPORT_LOOP_ERROR", e.message)
        if (!cancelled.get()) update("error", e.message ?: "การเชื่อมต่อ USB ขัดข้อง")
      } finally {
        // Stops the event reader whenever the loop ends, including after an error.
        eventSignal?.cancel()
        watching = false
        busy = false
        if (!closed) emit(status().put("type", "status"))
      }
    }
    return JSONObject().put("ok", true)
  }

  private fun loadImportedKeys() {
    importedKeys.clear()
    val rows = FtpInbox(app).list(false, subject)
    for (index in 0 until rows.length()) {
      importedKeys.add(rows.getJSONObject(index).optString("externalKey"))
    }
  }

  private fun receiveMtpSelection(
    session: MtpDevice,
    selected: Set<Int>,
    watch: Boolean
  ) {
    // Keys are reloaded, so anything committed since the scan is counted as skipped instead of
    // being copied again.
    loadImportedKeys()
    val tracker = UsbHandleTracker(baseline.toList())
    val skipAttempts = mutableMapOf<Int, Int>()
    trace("KnownObjectHandles", baseline.size)
    update("importing", "กำลังนำ JPEG ${selected.size} ภาพจากการ์ดเข้าอัลบั้ม")
    for (photo in photos.filter { it.handle in selected }) {
      if (cancelled.get()) break
      copy(session, photo)
    }
    if (watch) startEvents(session)
    while (watching && !cancelled.get() && owner() == subject) {
      update("watching", "USB Camera ● เชื่อมต่อแล้ว\n$cameraName · $storageNames\nรอภาพใหม่ · รับแล้ว $imported ภาพ · $detection")
      // Waits up to 2 seconds or until an ObjectAdded event or stop() wakes it.
      val wakeHandle = eventWake.poll(2, java.util.concurrent.TimeUnit.SECONDS)
      if (cancelled.get()) return
      val currentHandles = currentHandles(session) + listOfNotNull(
        wakeHandle?.takeIf { it != 0 }
      )
      // A handle stays unseen until it is acknowledged. That happens after a successful copy, or
      // after three polls in which it was unreadable, not a JPEG, or failed to copy. Until then it
      // is tried again on every poll.
      for (handle in tracker.unseen(currentHandles)) {
        if (cancelled.get()) break
        trace("NEW_OBJECT", handle)
        val candidate = photo(session, handle)
        val received = candidate?.let {
          thumbnail(session, handle)
          copy(session, it)
        } == true
        if (received) {
          tracker.acknowledge(handle)
          // Replaces any older entry for the same handle.
          photos = photos.filterNot { it.handle == handle } + requireNotNull(candidate)
          skipAttempts.remove(handle)
        } else {
          val attempts = (skipAttempts[handle] ?: 0) + 1
          skipAttempts[handle] = attempts
          if (attempts >= 3) {
            tracker.acknowledge(handle)
            trace("OBJECT_SKIPPED", "$handle: unavailable/non-JPEG after 3 checks")
          }
        }
      }
    }
    if (!cancelled.get()) update("ready", "JPEG ในการ์ด ${photos.size} ภาพ · นำเข้า $imported · มีอยู่แล้ว $skipped · ผิดพลาด $failed ภาพ")
  }

  private fun copy(session: MtpDevice, photo: Photo): Boolean {
    // Throws rather than returning false, so a change of account or a cancel stops the whole scan
    // or loop instead of counting one failure.
    if (owner() != subject || cancelled.get()) throw IllegalStateException("หยุดรับภาพ · บัญชีเปลี่ยนหรือยกเลิก")
    val key = UsbPhotoRules.key(
      subject, album, cameraIdentity, photo.storage, photo.handle,
      photo.name, photo.size, photo.created
    )
    val inbox = FtpInbox(app)
    if (key in importedKeys) {
      // A duplicate returns true, so the watch loop acknowledges it and does not retry it.
      skipped++
      return true
    }
    val pending = File(inbox.staging, "usb-${UUID.randomUUID()}.part")
    try {
      // Needs the photo size plus 64 MiB free. A 20 MiB JPEG needs more than 84 MiB of usable
      // space.
      if (app.filesDir.usableSpace <= photo.size + 64L * 1024L * 1024L) throw IllegalStateException("พื้นที่มือถือไม่พอสำหรับภาพนี้")
      update("importing", "กำลังรับ ${photo.name} · รับแล้ว $imported ภาพ")
      val importSucceeded = ParcelFileDescriptor.open(
        pending,
        ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
      ).use { output ->
        session.importFile(photo.handle, output)
      }
      trace(
        "importFile",
        JSONObject()
          .put("handle", photo.handle)
          .put("result", importSucceeded)
          .put("expectedBytes", photo.size)
          .put("receivedBytes", pending.length())
      )
      if (!importSucceeded) throw IllegalStateException("กล้องส่งภาพไม่สำเร็จ")
      // A copy shorter or longer than the size reported by the camera is rejected, so a partial
      // file is never committed.
      if (pending.length() != photo.size) throw IllegalStateException("ได้รับภาพไม่ครบ")
      if (owner() != subject || cancelled.get()) throw IllegalStateException("บัญชีเปลี่ยนหรือยกเลิกการรับภาพ")
      val inboxId = inbox.commit(pending, photo.name, album, subject, "USB", key)
      importedKeys.add(key)
      imported++
      AutoUploadManager.received(app)
      trace("INBOX_COMMIT", JSONObject().put("handle", photo.handle).put("result", true))
      if (!closed) emit(JSONObject().put("type", "imported").put("albumId", album).put("handle", photo.handle).put("inboxId", inboxId))
      return true
    } catch (e: Exception) {
      failed++
      trace("IMPORT_ERROR", "${photo.handle}: ${e.message}")
      update("importing", "${photo.name}: ${e.message}")
    } finally {
      // The random .part file is deleted on every path. Nothing is left in staging after a
      // success, a failure or a cancel.
      pending.delete()
    }
    return false
  }

  private var mtp: MtpDevice? = null

  /**
   * Runs on the executor thread. The event reader is cancelled before the device it reads from is
   * closed.
   */
  private fun release() {
    eventSignal?.cancel()
    eventSignal = null
    eventWake.clear()
    sony?.close()
    sony = null
    watching = false
    mtp?.close()
    mtp = null
    opened = false
    photos = emptyList()
    baseline = IntArray(0)
    storageIds = IntArray(0)
    storageNames = ""
  }

  /**
   * Does not block. It sets the flags, cancels the event read and wakes a waiting poll, and the
   * running task then exits on its own.
   */
  fun stop() {
    cancelled.set(true)
    watching = false
    eventSignal?.cancel()
    eventWake.offer(0)
  }

  fun disconnect(
    next: String = "idle",
    text: String = "ปิดการเชื่อมต่อ USB แล้ว"
  ) {
    if (closed) return
    // The state is posted immediately and again once release() has run. release() is queued behind
    // any task that is still running.
    stop()
    pendingDevice = ""
    opened = false
    // A detach keeps the armed target, so plugging the camera back in reconnects automatically.
    if (next != "disconnected") {
      armedAlbum = ""; armedSubject = ""; armedMode = ""
    }
    update(next, text)
    executor.execute {
      release()
      deviceName = ""
      trace("MtpDevice.close", true)
      update(next, text)
    }
  }

  fun pause() {
    if (watching) {
      disconnect(
        "paused",
        "พักรับภาพ USB เมื่อออกจากแอป · กลับมาเชื่อมต่อเพื่อรับต่อ"
      )
    }
  }

  fun close() {
    // Set first, so nothing is emitted after close. release() is queued before shutdown, so it
    // still runs.
    closed = true
    stop()
    // unregisterReceiver throws if the receiver is already unregistered, so a second close() does
    // not fail.
    runCatching { app.unregisterReceiver(receiver) }
    if (!executor.isShutdown) executor.execute { release() }
    executor.shutdown()
    eventExecutor.shutdown()
  }
}
