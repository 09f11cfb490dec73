/*
 * Pins down the rules behind upload queueing, upload status, receipt matching, original cleanup,
 * update checks, resumable upload offsets, USB and MTP camera intake, and Sony PC Remote
 * receiving. Each rule object is called directly with small hand-made inputs, and the outputs are
 * traced case by case. RulesTest runs on the plain JVM. AndroidRulesTest runs under Robolectric
 * because FTP credentials go to SharedPreferences and recompression writes into the app's cache
 * folder.
 */
package com.obrotia.app

import android.content.Context
import android.mtp.MtpConstants
import com.obrotia.app.sony.SonyPtpException
import com.obrotia.app.sony.SonyReceiveRules
import com.obrotia.app.sony.SonyStartupDrain
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the upload, receive and update jobs rest on (plain JVM). */
class RulesTest {
    @Test
    fun uploadQueueGoesRoundRobinByAlbumAndResumesAfterTheLastAlbum() {
        val albums = listOf("A", "A", "B", "C", "B")
        // The albums are A0, A1, B2, C3 and B4. The first round takes one entry per album in order
        // of first appearance (0, 2, 3), and the second round takes what is left (1, 4).
        assertEquals(listOf(0, 2, 3, 1, 4), UploadQueueOrder.fairOrder(albums))
        // With afterAlbum = "B", the rounds start at the album after B, which is C. That gives 3,
        // then A0 and B2, then 1 and 4.
        assertEquals(listOf(3, 0, 2, 1, 4), UploadQueueOrder.fairOrder(albums, afterAlbum = "B"))
    }

    @Test
    fun photoStatusCountsOverlappingUploadsAndADriveIdWins() {
        // The arguments are owner, album, photo, drive id and stored state. Only the drive id and
        // the state vary here.
        fun status(driveId: String = "", state: String = "uploading") = PhotoUploadStatus.resolve("o1", "a1", "p1", driveId, state)
        assertEquals("waiting", status())
        PhotoUploadStatus.begin("o1", "a1", "p1"); PhotoUploadStatus.begin("o1", "a1", "p1")
        PhotoUploadStatus.end("o1", "a1", "p1")
        // There were two begins and one end, so one upload is still counted and the status stays
        // "uploading".
        assertEquals("uploading", status())
        // The same photo id under album a2 has no upload running, so the count is kept per owner,
        // album and photo.
        assertEquals("waiting", PhotoUploadStatus.resolve("o1", "a2", "p1", "", "uploading"))
        PhotoUploadStatus.end("o1", "a1", "p1")
        // Once the count is back at zero, a stored "uploading" state is reported as "waiting".
        assertEquals("waiting", status())
        assertEquals("failed", status(state = "failed"))
        // A drive id gives "uploaded" even when the stored state is "failed".
        assertEquals("uploaded", status(driveId = "d1", state = "failed"))
    }

    @Test
    fun onlyReceiptsWhoseSourceIdTheGalleryHoldsAreConfirmed() {
        // held is r2's source id in album a1. otherAlbum belongs to r1 but in album a2.
        val held = CloudReceiptIdentity.sourceId("s1", "a1", CloudReceiptIdentity.uploadKey("s1", "a1", "r2"))
        val otherAlbum = CloudReceiptIdentity.sourceId("s1", "a2", CloudReceiptIdentity.uploadKey("s1", "a2", "r1"))
        // r1 is refused because its only source id is for album a2. r3 has no source id at all,
        // and the duplicate r2 appears once in the set.
        assertEquals(setOf("r2"), CloudReceiptIdentity.confirmedReceipts("s1", "a1", listOf("r1", "r2", "r2", "r3"), setOf(held, otherAlbum)))
    }

    @Test
    fun anUploadedOriginalIsDeletedOnlyWithAMatchingAdoptedReceipt() {
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(1234)) }
        // Each case breaks one thing: the owner doesn't match, the owner is blank, the boolean is
        // false, or the drive id is blank. Every one throws, and the file is left in place.
        for ((receipt, owner) in listOf(
            UploadedPhotoCleanup.Receipt("o1", "a1", "d1", true) to "o2",
            UploadedPhotoCleanup.Receipt("", "a1", "d1", true) to "",
            UploadedPhotoCleanup.Receipt("o1", "a1", "d1", false) to "o1",
            UploadedPhotoCleanup.Receipt("o1", "a1", "", true) to "o1",
        )) assertThrows(IllegalStateException::class.java) { UploadedPhotoCleanup.release(file, receipt, owner, "a1") }
        assertTrue(file.exists())
        // With a matching receipt, release deletes the file and returns its 1234 bytes.
        assertEquals(1234L, UploadedPhotoCleanup.release(file, UploadedPhotoCleanup.Receipt("o1", "a1", "d1", true), "o1", "a1"))
        assertFalse(file.exists())
    }

    @Test
    fun releasesAreAcceptedOnlyFromTheDownloadOriginAndApkPath() {
        // The hash argument is 64 hex characters, made by repeating "ab" 32 times.
        fun release(url: String, name: String = "1.5.0-beta92") = AppRelease(119, name, url, "ab".repeat(32), 1000, listOf("notes"))
        AppReleasePolicy.validate(release("https://www.photo-app.example/downloads/Obrotia-1.5.0-beta92.apk"))
        // A version name with a suffix after the expected version is still accepted, while "1.6"
        // below is refused.
        AppReleasePolicy.validate(release("https://www.photo-app.example/downloads/Obrotia-1.apk", "1.5.0-beta92-cloudflare-preview"))
        // Refused in turn: plain http, a host without www, an explicit port, user info, a query, a
        // fragment, a subfolder, and a non-.apk file. The URL is used as the assertion message so
        // a failure names its case.
        for (url in listOf(
            "http://www.photo-app.example/downloads/Obrotia-1.apk", "https://photo-app.example/downloads/Obrotia-1.apk",
            "https://www.photo-app.example:8443/downloads/Obrotia-1.apk", "https://u@www.photo-app.example/downloads/Obrotia-1.apk",
            "https://www.photo-app.example/downloads/Obrotia-1.apk?x=1", "https://www.photo-app.example/downloads/Obrotia-1.apk#x",
            "https://www.photo-app.example/downloads/other/Obrotia-1.apk", "https://www.photo-app.example/downloads/Obrotia-1.zip",
        )) assertThrows(url, IllegalArgumentException::class.java) { AppReleasePolicy.validate(release(url)) }
        assertThrows(IllegalArgumentException::class.java) { AppReleasePolicy.validate(release("https://www.photo-app.example/downloads/Obrotia-1.apk", "1.6")) }
    }

    @Test
    fun driveRangeGivesTheNextByteAndRefusesRangesOutsideTheFile() {
        // With no range header, the upload resumes at byte 0.
        assertEquals(0L, GuestbookUploadProtocol.offset(null, 1000))
        // "bytes=0-499" confirms 500 bytes, so the next byte to send is 500.
        assertEquals(500L, GuestbookUploadProtocol.offset("bytes=0-499", 1000))
        // An end of 1000 lies past the last byte (999) of a 1000-byte file.
        assertThrows(IllegalArgumentException::class.java) { GuestbookUploadProtocol.offset("bytes=0-1000", 1000) }
        // A confirmed range that doesn't start at 0 is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { GuestbookUploadProtocol.offset("bytes=10-499", 1000) }
    }

    @Test
    fun usbNamesBecomeJpegNamesOnlyForJpegObjects() {
        // A name that already ends in .JPG is kept as it is, and an extensionless name with format
        // 0x3801 gets ".jpg" appended.
        assertEquals("DSC1.JPG", UsbPhotoRules.jpegName("DSC1.JPG", 0x3000))
        assertEquals("DSC2.jpg", UsbPhotoRules.jpegName("DSC2", 0x3801))
        // A raw name with format 0xb101 and a name that contains a folder path both give null.
        assertNull(UsbPhotoRules.jpegName("DSC3.ARW", 0xb101))
        assertNull(UsbPhotoRules.jpegName("DCIM/DSC4.JPG", 0x3801))
        // Both a 4-byte object and one just over MAX_BYTES are refused.
        assertFalse(UsbPhotoRules.accepts("DSC5.JPG", 4))
        assertFalse(UsbPhotoRules.accepts("DSC5.JPG", UsbPhotoRules.MAX_BYTES + 1))
        // "ab" + "c" and "a" + "bc" must give different keys, so the fields can't be joined
        // without a boundary.
        assertNotEquals(UsbPhotoRules.key("ab", "c", "cam", 1, 2, "n.jpg", 5, 6), UsbPhotoRules.key("a", "bc", "cam", 1, 2, "n.jpg", 5, 6))
    }

    @Test
    fun usbCamerasGetTheirReceiveMode() {
        // The interface arguments are class, subclass and protocol.
        val mtp = UsbCameraCompatibility.Interface(6, 1, 1)
        val storage = UsbCameraCompatibility.Interface(8, 6, 80)
        val vendor = UsbCameraCompatibility.Interface(255, 0, 0)
        // For vendor 0x054c, a vendor-specific interface next to MTP gives PC Remote. For the
        // other vendor in 312, the MTP interface wins over storage.
        assertEquals("pc-remote", UsbCameraCompatibility.suggestedReceiveMode(0x054c, 0x0c34, listOf(vendor, mtp)))
        assertEquals("mtp", UsbCameraCompatibility.suggestedReceiveMode(0x04a9, 0x0c34, listOf(mtp, storage)))
        assertEquals("storage", UsbCameraCompatibility.suggestedReceiveMode(0x054c, 0x0c34, listOf(storage, vendor)))
        // A vendor-specific interface on its own is unsupported.
        assertEquals("unsupported", UsbCameraCompatibility.suggestedReceiveMode(0x054c, 0x0c34, listOf(vendor)))
    }

    @Test
    fun theCompleteHandleListWinsUnlessEmpty() {
        // The complete list is deduplicated in first-seen order, and the fallback is never called.
        assertArrayEquals(intArrayOf(3, 1), UsbCameraCompatibility.handles({ intArrayOf(3, 1, 3) }) { error("not asked") })
        // An empty complete list falls back to the second supplier, whose result is deduplicated
        // too.
        assertArrayEquals(intArrayOf(7), UsbCameraCompatibility.handles({ intArrayOf() }) { intArrayOf(7, 7) })
        assertArrayEquals(intArrayOf(), UsbCameraCompatibility.handles({ intArrayOf() }) { null })
        // Only when both suppliers give null is the result null. An empty list and a null give an
        // empty array.
        assertNull(UsbCameraCompatibility.handles({ null }) { null })
    }

    @Test
    fun handlesAreNewUntilAcknowledged() {
        // Handles 1 and 2 start out as already seen.
        val tracker = UsbHandleTracker(listOf(1, 2))
        // Duplicates and seen handles are dropped, which leaves 3 and 4. After acknowledge(3),
        // only 4 is still new.
        assertEquals(listOf(3, 4), tracker.unseen(intArrayOf(3, 1, 3, 4)))
        tracker.acknowledge(3)
        assertEquals(listOf(4), tracker.unseen(intArrayOf(3, 1, 3, 4)))
    }

    @Test
    fun cardScanWalksFoldersOnceAndReportsAcceptedJpegs() {
        // Every object is on storage 1. The format defaults to 0x3801 and the size to 5000 bytes.
        fun info(handle: Int, name: String, format: Int = 0x3801, size: Long = 5000) = MtpCardScanner.ObjectInfo(handle, 1, name, format, size, 0)
        val objects = mapOf(10 to info(10, "DCIM", MtpConstants.FORMAT_ASSOCIATION), 11 to info(11, "A.JPG"), 13 to info(13, "B"),
            14 to info(14, "C.ARW", 0xb101), 15 to info(15, "D.JPG", size = 4))
        // Storage 1's root lists nothing under 0, so the scan asks for -1; storage 2 can't be read.
        val listings = mapOf((1 to -1) to intArrayOf(10, 11, 12, 0), (1 to 10) to intArrayOf(11, 13, 14, 15, 10))
        val found = ArrayList<String>()
        var checks = 0
        // Storage 1 is listed twice but scanned once. Its root under parent 0 comes back empty, so
        // the scan asks for -1. Storage 2's lister returns null.
        val result = MtpCardScanner.scan(intArrayOf(1, 2, 1), { storage, parent -> listings[storage to parent] ?: if (storage == 1) intArrayOf() else null },
            { objects[it] }, { checks++ }) { found += it.name }
        // A.JPG is kept, and B becomes "B.jpg". C.ARW is refused by its format, and D.JPG by its
        // 4-byte size. Handle 12 has no info, and folder 10, listed again inside itself, is walked
        // once.
        assertEquals(listOf("A.JPG", "B.jpg"), found)
        // Every handle seen, 10 to 15, is reported, while the 0 entry in the root listing is left
        // out.
        assertEquals(MtpCardScanner.Result(setOf(10, 11, 12, 13, 14, 15), 2, 1, 1), result)
        assertTrue(checks > 0)
    }

    @Test
    fun sonyQueuedImagesAndContentKeys() {
        assertFalse(SonyReceiveRules.hasQueuedImage(null))
        assertFalse(SonyReceiveRules.hasQueuedImage(0x8000))
        // Of the values tried, 0x8001 and 0x80FF count as a queued image, while null, 0x8000 and
        // 0x8100 don't.
        assertTrue(SonyReceiveRules.hasQueuedImage(0x8001))
        assertTrue(SonyReceiveRules.hasQueuedImage(0x80FF))
        assertFalse(SonyReceiveRules.hasQueuedImage(0x8100))
        val jpeg = ByteArray(200_000) { (it % 251).toByte() }
        val file = File.createTempFile("sony", ".jpg").apply { writeBytes(jpeg); deleteOnExit() }
        // The same 200,000 bytes give the same key whether they are passed as an array or read
        // from a file.
        assertEquals(SonyReceiveRules.contentKey("o", "a", "cam", jpeg), SonyReceiveRules.contentKey("o", "a", "cam", file))
        assertNotEquals(SonyReceiveRules.contentKey("ab", "c", "cam", jpeg), SonyReceiveRules.contentKey("a", "bc", "cam", jpeg))
    }

    @Test
    fun startupDrainStopsOnAnEmptyReadAndGivesUpAfterSixFullOnes() {
        val counts = ArrayDeque(listOf(512, 100, 0))
        // With a 512-byte buffer, the reads of 512 and 100 add up, and the empty read ends the
        // drain at 612.
        assertEquals(612, SonyStartupDrain.run(512, {}) { counts.removeFirst() })
        var reads = 0
        // Every read fills the buffer, so the drain throws after exactly six reads.
        assertThrows(SonyPtpException::class.java) { SonyStartupDrain.run(512, {}) { reads++; it.size } }
        assertEquals(6, reads)
        // A read that reports more bytes than the buffer holds is refused with
        // IllegalStateException, and a buffer size of 511 is refused with
        // IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { SonyStartupDrain.run(512, {}) { 513 } }
        assertThrows(IllegalArgumentException::class.java) { SonyStartupDrain.run(511, {}) { 0 } }
    }
}

@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun ftpCredentialsAreMadeOnceAndOnlyValidOnesAreKept() {
        // The email is trimmed and lowercased to make the user name. The password is 20 characters
        // from an alphabet without i, l, o, 0 or 1.
        val (user, password) = FtpCredentials.forAccount(app, "sub-1", " Ada.Lovelace@Example.com ")
        assertEquals("ada.lovelace@example.com", user)
        assertTrue(password.matches(Regex("[abcdefghjkmnpqrstuvwxyz23456789]{20}")))
        // A second call for the same subject returns the stored pair and ignores the new email.
        assertEquals(user to password, FtpCredentials.forAccount(app, "sub-1", "other@example.com"))
        // A value that isn't an email gives "obrotia_" followed by 12 hex digits.
        assertTrue(FtpCredentials.forAccount(app, "sub-2", "not an email").first.matches(Regex("obrotia_[0-9a-f]{12}")))
        assertThrows(IllegalArgumentException::class.java) { FtpCredentials.update(app, "sub-1", "ada", "has space") }
        // A password with a space and a subject containing ":" are both refused. Stored keys use
        // ":" as the separator, as the preference key below shows.
        assertThrows(IllegalArgumentException::class.java) { FtpCredentials.update(app, "sub:1", "ada", "secret1") }
        FtpCredentials.update(app, "sub-1", "camera", "s3cret!")
        assertEquals("camera" to "s3cret!", FtpCredentials.forAccount(app, "sub-1", null))
        // A stored pair that no longer passes the checks is replaced.
        app.getSharedPreferences("ftp_credentials", Context.MODE_PRIVATE).edit().putString("account:sub-1:pass", "short").commit()
        assertNotEquals("short", FtpCredentials.forAccount(app, "sub-1", null).second)
    }

    @Test
    fun aLargeJpegIsRecompressedWithinTheLimitAndASmallOneIsLeftAlone() {
        val image = BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB)
        val random = java.util.Random(7)
        // Noise from a fixed seed keeps the JPEG large enough to exceed MAX_BYTES on every run.
        for (x in 0 until 1600) for (y in 0 until 1200) image.setRGB(x, y, random.nextInt(0xffffff))
        val file = File(app.cacheDir, "large.jpg").apply { ImageIO.write(image, "jpg", this) }
        val original = file.length()
        assertTrue(original > IncomingPhotoProcessor.MAX_BYTES)
        // compress returns the size of the file before recompression.
        assertEquals(original, IncomingPhotoProcessor.compress(file))
        assertTrue(file.length() in 1..IncomingPhotoProcessor.MAX_BYTES.toLong())
        val compressed = ImageIO.read(file)
        // The recompressed image keeps the 4:3 shape, within 0.01.
        assertEquals(4f / 3f, compressed.width.toFloat() / compressed.height, 0.01f)
        // Only large.jpg itself is left in the cache folder, with no side files whose names start
        // with it.
        assertEquals(listOf(file.name), app.cacheDir.list()!!.filter { it.startsWith("large.jpg") })

        val small = File(app.cacheDir, "small.jpg").apply { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        val bytes = small.readBytes()
        // A file already under the limit gets its own size back, and its bytes are left unchanged.
        assertEquals(bytes.size.toLong(), IncomingPhotoProcessor.compress(small))
        assertArrayEquals(bytes, small.readBytes())
    }
}
