/*
 * Handles a rejected access token by forgetting the saved authorization, asking the identity
 * client to clear the cached token, then running complete.
 */
package com.obrotia.app

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity

object GoogleAuthorizationRecovery {
    private var lastAttempt = 0L
    private var lastRejected: String? = null

    /**
     * Synchronized so concurrent rejections of one token clear it once; a call dropped by the
     * window below never runs complete.
     */
    @Synchronized
    fun rejected(context: Context, token: String, complete: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        // Ignore repeated rejections of the same token within 10 seconds
        if (lastRejected == token && now - lastAttempt < 10_000L) return
        lastRejected = token
        lastAttempt = now
        SavedGoogleAuthorization.clearRejected(context, token)
        Identity.getAuthorizationClient(context)
            .clearToken(ClearTokenRequest.builder().setToken(token).build())
            .addOnCompleteListener { complete() }
    }
}
