/*
 * Copies the address of the link focused in the selected tab to the clipboard and shows it in a
 * toast when the view is clicked. The click only sends a request, and the address arrives later in
 * a Handler message, so all the copying happens in handleMessage.
 */
package com.cynoto.toweb.custom

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.utils.UtilDataText

class CopyLinkListener(private val webView: CustomWebView) : View.OnClickListener {
    override fun onClick(view: View) {
        // A new Handler is made for each click on the clicking thread's looper, so the reply is
        // handled after onClick returns.
        val handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                val url = msg.data["url"] as String?
                if (url != null) {
                    val clipboard =
                        webView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                "Url",
                                UtilDataText.decodeURL(url)
                            )
                        )
                    }
                    // The toast appears whenever a url arrived, even if no clipboard service was
                    // returned.
                    UtilDataText.showToast(
                        webView.context,
                        UtilDataText.decodeURL(url),
                        Toast.LENGTH_SHORT
                    )
                }
            }
        }
        val msg: Message = handler.obtainMessage()
        // The request goes to the selected tab, not to the webView field, which only supplies the
        // Context.
        ActivityMain.tabs[ActivityMain.positionTab].requestFocusNodeHref(msg)
    }
}
