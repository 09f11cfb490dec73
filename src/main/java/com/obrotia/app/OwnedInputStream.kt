/*
 * Wraps an input stream so that reads fail once the session's current subject differs from the
 * owner captured at construction.
 */
package com.obrotia.app

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

internal class OwnedInputStream(
    private val input: InputStream,
    private val session: DriveSession,
    private val owner: String,
) : FilterInputStream(input) {
    private fun owned() {
        if (session.currentSubject() != owner) {
            // The underlying stream is closed before the exception, so a mid-read account switch
            // ends the transfer.
            input.close()
            throw IOException("บัญชีเปลี่ยนระหว่างอ่านภาพ")
        }
    }
    override fun read(): Int { owned(); return super.read() }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        owned()
        return super.read(buffer, offset, length)
    }
}
