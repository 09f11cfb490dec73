/*
 * PTP error with a retryable flag, false unless set.
 */
package com.obrotia.app.sony

class SonyPtpException(
    message: String,
    val retryable: Boolean = false,
) : Exception(message)
