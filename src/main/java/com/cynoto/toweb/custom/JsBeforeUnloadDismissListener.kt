/*
 * Cancels the page's beforeunload result when the attached dialog button is clicked, so the page
 * is not left.
 */
package com.cynoto.toweb.custom

import android.content.DialogInterface
import android.webkit.JsResult

class JsBeforeUnloadDismissListener(private val result: JsResult) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        result.cancel()
    }
}
