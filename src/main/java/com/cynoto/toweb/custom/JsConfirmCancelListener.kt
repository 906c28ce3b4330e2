/*
 * When the dialog is cancelled, cancels the confirm result, so the script's confirm() gets false.
 */
package com.cynoto.toweb.custom

import android.content.DialogInterface
import android.webkit.JsResult

class JsConfirmCancelListener(private val result: JsResult) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        result.cancel()
    }
}
