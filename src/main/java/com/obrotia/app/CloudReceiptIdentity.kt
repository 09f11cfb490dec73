/*
 * Derives SHA-256 hex identifiers for uploaded receipts, and uses them to find which receipts
 * already appear in a set of committed source ids.
 */
package com.obrotia.app

import java.security.MessageDigest

internal object CloudReceiptIdentity {
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    fun uploadKey(subject: String, album: String, receipt: String): String {
        return hash("$subject:$album:ftp_$receipt")
    }

    /**
     * The result is local_ followed by 64 lowercase hex characters, the exact form
     * DirectCloudUpload accepts as a record id.
     */
    fun sourceId(subject: String, album: String, key: String): String {
        return "local_${hash("$subject:$album:$key")}"
    }

    fun confirmedReceipts(
        subject: String,
        album: String,
        receipts: Collection<String>,
        committed: Set<String>,
    ): Set<String> = receipts.filterTo(linkedSetOf()) {
        // A receipt is kept only if its upload key, hashed again into a source id, is in
        // committed; the receipts keep their input order.
        val uploadKey = uploadKey(subject, album, it)
        sourceId(subject, album, uploadKey) in committed
    }
}
