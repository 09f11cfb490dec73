/*
 * Turns an upload Range acknowledgement into the next byte offset to send.
 */
package com.obrotia.app

internal object GuestbookUploadProtocol {
    /**
     * Blank gives 0; "bytes=0-262143" with total 1,000,000 gives 262144; an end at or past total
     * fails require.
     */
    fun offset(range: String?, total: Long): Long {
        if (range.isNullOrBlank()) return 0L
        val match = Regex("bytes=0-([0-9]+)").matchEntire(range)
            ?: error("Invalid Drive upload acknowledgement")
        return match.groupValues[1].toLong().also {
            require(it in 0 until total)
        } + 1L
    }
}
