/*
 * Hands each download the web view starts to the activity's downloadFile, with the page's public
 * URL and the content length. A null url throws.
 */
package com.cynoto.toweb.custom

import android.webkit.DownloadListener
import com.cynoto.toweb.ActivityMain

class WebViewDownloadListener(private val webView: CustomWebView) :
    DownloadListener {
    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?,
        mimetype: String?, contentLength: Long
    ) {
        (webView.context as ActivityMain).downloadFile(url!!, webView.publicURL, contentLength)
    }
}
