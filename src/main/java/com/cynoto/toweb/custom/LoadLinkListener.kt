/*
 * On click, closes the given dialog and opens the link focused in the selected tab, after that tab
 * replies through a Handler message.
 */
package com.cynoto.toweb.custom

import android.os.Handler
import android.os.Message
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cynoto.toweb.ActivityMain

class LoadLinkListener(
    private val webView: CustomWebView,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        val handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // If no link is focused, the url key is absent, so the click only closes the
                // dialog.
                val url = msg.data["url"] as String?
                if (url != null) {
                    (webView.context as ActivityMain).loadURL(
                        url,
                        true,
                        false
                    )
                }
            }
        }
        val msg: Message = handler.obtainMessage()
        ActivityMain.tabs[ActivityMain.positionTab].requestFocusNodeHref(msg)
    }
}
