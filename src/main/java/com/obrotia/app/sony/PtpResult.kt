package com.obrotia.app.sony

/**
 * Holds optional data bytes together with an integer response code.
 */
internal data class PtpResult(val data: ByteArray?, val responseCode: Int)
