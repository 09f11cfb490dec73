/*
 * Throws IllegalStateException unless the receipt names this non-blank owner and album, is
 * adopted, and has a non-blank driveId. Only after those checks pass is the file deleted.
 */
package com.obrotia.app

import java.io.File

/** Verifies an upload receipt, then deletes the local original and returns its former size. */
object UploadedPhotoCleanup {
    data class Receipt(
        val owner: String,
        val album: String,
        val driveId: String,
        val adopted: Boolean,
    )

    fun release(file: File, receipt: Receipt, owner: String, album: String): Long {
        check(
            receipt.owner == owner.takeIf(String::isNotBlank) &&
                receipt.album == album.takeIf(String::isNotBlank)
        ) { "ภาพนี้ไม่ได้อยู่ในอัลบั้มของบัญชีนี้" }
        check(receipt.adopted && receipt.driveId.isNotBlank()) {
            "ยังไม่มีหลักฐานว่าส่งภาพสำเร็จ"
        }
        /**
         * The length is read before deleting; a missing file reads as 0 and passes the delete
         * check.
         */
        val bytes = file.length()
        check(!file.exists() || file.delete()) { "คืนพื้นที่ภาพในมือถือไม่สำเร็จ" }
        return bytes
    }
}
