package com.obrotia.app.sony

object SonySessionStartup {
    // Retries the attempt once, only when the failure was silent and recovery succeeded.
    fun open(
        attempt: () -> Unit,
        recover: () -> Boolean,
        active: () -> Unit,
        silentFailure: () -> Boolean,
    ) {
        active()
        try {
            attempt()
        } catch (error: SonyPtpException) {
            active()
            // The original error is rethrown unless the failure was silent and recovery succeeded.
            // A second failure propagates.
            if (!silentFailure() || !recover()) throw error
            active()
            attempt()
        }
    }
}
