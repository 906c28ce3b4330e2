package com.cynoto.toweb.custom

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.utils.UtilDataText

/**
 * On long press, offers the link focused in the selected tab to other apps through the system
 * share chooser. Returning true marks the long press as consumed, so no click follows.
 */
class ShareLinkListener(private val webView: CustomWebView) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                val url = msg.data["url"] as String?
                if (url != null) {
                    // The send intent carries the address after UtilDataText.decodeURL as plain
                    // text, and the same string titles the chooser.
                    val sendIntent =
                        Intent(Intent.ACTION_SEND)
                    sendIntent.putExtra(Intent.EXTRA_TEXT, UtilDataText.decodeURL(url))
                    sendIntent.type = "text/plain"
                    webView.context.startActivity(
                        Intent.createChooser(
                            sendIntent,
                            UtilDataText.decodeURL(url)
                        )
                    )
                }
            }
        }
        // The handler answers asynchronously, and if no link is focused it does nothing.
        val msg: Message = handler.obtainMessage()
        ActivityMain.tabs[ActivityMain.positionTab].requestFocusNodeHref(msg)
        return true
    }
}
