/*
 * Create-document contract for GIF files that asks the system picker to open in the Download
 * folder of primary shared storage; the input string is the suggested file name, passed through
 * the base intent.
 */
package com.obrotia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

class BoothGifCreateDocument : ActivityResultContracts.CreateDocument("image/gif") {
    override fun createIntent(context: Context, input: String): Intent {
        val downloadsFolder = Uri.parse(
            "content://com.android.externalstorage.documents/document/primary:Download"
        )

        return super.createIntent(context, input)
            .putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                downloadsFolder
            )
    }
}
