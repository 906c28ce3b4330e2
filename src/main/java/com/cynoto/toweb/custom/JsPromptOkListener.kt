/*
 * On a dialog button click, hands the EditText's text, as read at that moment, back to the
 * script's prompt() call.
 */
package com.cynoto.toweb.custom

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.widget.EditText

class JsPromptOkListener(
    private val result: JsPromptResult,
    private val editText: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        result.confirm(editText.text.toString())
    }
}
