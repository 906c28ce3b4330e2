/*
 * On a click of the attached dialog button, cancels the prompt result, so the script's prompt()
 * returns null.
 */
package com.cynoto.toweb.custom

import android.content.DialogInterface
import android.webkit.JsPromptResult

class JsPromptNegativeListener(private val result: JsPromptResult) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        result.cancel()
    }
}
