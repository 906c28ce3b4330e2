/*
 * Shows or hides the main activity's video-download button and binds its click to the activity's
 * downloadFile. A non-empty url is used first, then the web view's collected video list. The third
 * argument 0 stands in the place where WebViewDownloadListener passes a content length.
 */
package com.cynoto.toweb.custom

import android.view.View
import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class DetectedVideoRunnable(
    private val jsInterface: CustomWebView.JSInterface,
    private val url: String
) : Runnable {
    /**
     * This changes views, so it must run on the UI thread. The web view's context must be
     * ActivityMain, or the cast throws.
     */
    override fun run() {
        if (url.isNotEmpty()) {
            (jsInterface.webView.context as ActivityMain).findViewById<FloatingActionButton>(R.id.activity_main_fab_download_video)
                .visibility = View.VISIBLE
            (jsInterface.webView.context as ActivityMain).findViewById<FloatingActionButton>(R.id.activity_main_fab_download_video)
                .setOnClickListener {
                    (jsInterface.webView.context as ActivityMain).downloadFile(
                        url, jsInterface.webView.publicURL, 0
                    )
                }
        } else if (jsInterface.webView.urlVideos.size == 1) {
            (jsInterface.webView.context as ActivityMain).findViewById<FloatingActionButton>(R.id.activity_main_fab_download_video)
                .visibility = View.VISIBLE
            (jsInterface.webView.context as ActivityMain).findViewById<FloatingActionButton>(R.id.activity_main_fab_download_video)
                .setOnClickListener {
                    (jsInterface.webView.context as ActivityMain).downloadFile(
                        jsInterface.webView.urlVideos[0], jsInterface.webView.publicURL, 0
                    )
                }
        } else {
            (jsInterface.webView.context as ActivityMain).findViewById<FloatingActionButton>(R.id.activity_main_fab_download_video).visibility =
                View.GONE
        }
    }
}
