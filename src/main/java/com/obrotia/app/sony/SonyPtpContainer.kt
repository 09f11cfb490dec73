/*
 * Holds one PTP container's header fields and its raw payload.
 */
package com.obrotia.app.sony

data class SonyPtpContainer(
    val type: Int,
    val code: Int,
    val transactionId: Int,
    val payload: ByteArray,
)
