/*
 * When the dialog is cancelled, cancels the prompt result, so the script's prompt() gets null.
 */
package com.cynoto.toweb.custom

import android.content.DialogInterface
import android.webkit.JsPromptResult

class JsPromptCancelListener(private val result: JsPromptResult) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        result.cancel()
    }
}
