package com.obrotia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * The last verified Google token of the signed-in account, kept outside backups so a restart can
 * restore the session without asking again.
 */
object SavedGoogleAuthorization {
    private fun file(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, scopedDataName("google-authorization.json")))

    @Synchronized
    fun save(context: Context, subject: String, token: String) {
        val file = file(context)
        val stream = file.startWrite()
        try {
            stream.write(JSONObject().put("sub", subject).put("token", token).put("at", System.currentTimeMillis()).toString().toByteArray())
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    /**
     * Null without a subject, for another subject, or once the token is older than 40 minutes (a
     * wall clock that moved back also counts as expired).
     */
    @Synchronized
    fun read(context: Context, subject: String?): JSONObject? = subject?.let {
        runCatching { JSONObject(String(file(context).readFully(), Charsets.UTF_8)) }.getOrNull()
            ?.takeIf { it.optString("sub") == subject && System.currentTimeMillis() - it.optLong("at") in 0L until 2_400_000L }
    }

    @Synchronized
    fun clearRejected(context: Context, token: String) {
        val saved = runCatching { JSONObject(String(file(context).readFully(), Charsets.UTF_8)) }.getOrNull()
        if (saved?.optString("token") == token) file(context).delete()
    }
}
