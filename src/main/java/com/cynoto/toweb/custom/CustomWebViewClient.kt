/*
 * Routes a tab's web view navigation and loading events into app behaviour. Links with the market,
 * mailto, tel, geo, intent or rtsp schemes are handed to other apps through intents, and every
 * other link is loaded in the same view. While a page loads, resource URLs are screened: ad
 * requests get an empty response when blocking is on, and video-looking URLs are collected in the
 * view's urlVideos list, which is cleared at each page start. A load error shows a generated HTML
 * page and remembers the failing URL, which page finish then stores in history in place of the
 * error page's own address.
 */
package com.cynoto.toweb.custom

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.R
import com.cynoto.toweb.utils.UtilBlockAds
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilTabs
import com.cynoto.toweb.items.ItemSite

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.Locale

/**
 * Holds the view it serves so that intents can be started from its context and its per-tab state
 * (urlVideos, failingUrl, positionInTabs) can be updated; the WebView passed to the callbacks is
 * cast to CustomWebView, so the client must be attached to one.
 */
class CustomWebViewClient(private val customWebView: CustomWebView) : WebViewClient() {

    /**
     * Both overloads cast the view and delegate, so the same rules apply whichever one the engine
     * calls.
     */
    override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean =
        isShouldOverrideUrlLoading(webView as CustomWebView, Uri.parse(url))

    override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean =
        isShouldOverrideUrlLoading(webView as CustomWebView, request!!.url)

    /**
     * Returns true in every handled case, so the engine never loads a URL by itself. Each external
     * case starts an activity only when one resolves, so a link with no handling app is silently
     * dropped. Only an intent URI that fails to parse returns false, which leaves the engine to
     * handle it.
     */
    fun isShouldOverrideUrlLoading(webView: CustomWebView, uri: Uri): Boolean {
        when {
            uri.scheme != null -> when {
                uri.scheme == "market" -> {
                    val intentMarket = Intent(Intent.ACTION_VIEW)
                    intentMarket.data = uri
                    // Only this case adds NEW_TASK; the other cases start their activity without
                    // extra flags.
                    intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (intentMarket.resolveActivity(customWebView.context.packageManager) != null)
                        customWebView.context.startActivity(intentMarket)
                    return true
                }
                uri.scheme == "mailto" -> {
                    val intentMail = Intent(Intent.ACTION_SENDTO, uri)
                    // The mail draft gets an empty subject and a body footer made of the app name
                    // and a store link built from the package name.
                    intentMail.putExtra(Intent.EXTRA_SUBJECT, "")
                    intentMail.putExtra(
                        Intent.EXTRA_TEXT, "\n\n---\n${customWebView.context.getString(R.string.app_name)}\nhttps://play.google.com/store/apps/details?id=${customWebView.context.packageName}"
                    )
                    if (intentMail.resolveActivity(customWebView.context.packageManager) != null)
                        customWebView.context.startActivity(intentMail)
                    return true
                }
                uri.scheme == "tel" -> {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call.
                    val intentTel = Intent(Intent.ACTION_DIAL)
                    intentTel.data = uri
                    if (intentTel.resolveActivity(customWebView.context.packageManager) != null)
                        customWebView.context.startActivity(intentTel)
                    return true
                }
                uri.scheme == "geo" -> {
                    val intentGeo = Intent(Intent.ACTION_VIEW)
                    intentGeo.data = uri
                    if (intentGeo.resolveActivity(customWebView.context.packageManager) != null)
                        customWebView.context.startActivity(intentGeo)
                    return true
                }
                uri.scheme == "intent" -> try {
                    // URI_INTENT_SCHEME parses the whole intent: URI into an Intent, and a syntax
                    // error lands in the catch below.
                    val intentIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    // A page may only open browsable apps, not a component of its choosing
                    intentIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intentIntent.component = null
                    intentIntent.selector = null
                    if (intentIntent.resolveActivity(customWebView.context.packageManager) != null)
                        customWebView.context.startActivity(intentIntent)
                    return true
                } catch (e: URISyntaxException) {
                    return false
                }
                uri.scheme == "rtsp" -> {
                    val intentRTSP = Intent(Intent.ACTION_VIEW, uri)
                    if (intentRTSP.resolveActivity(customWebView.context.packageManager) != null)
                        customWebView.context.startActivity(intentRTSP)
                    return true
                }
                else -> {
                    // Any other scheme, http and https included, is loaded by this same view.
                    webView.loadUrl(uri.toString())
                    return true
                }
            }
            else -> {
                // A URI with no scheme, such as a relative path, is passed to loadUrl unchanged.
                webView.loadUrl(uri.toString())
                return true
            }
        }
    }

    override fun onLoadResource(webView: WebView?, url: String?) {
        super.onLoadResource(webView, url)
        // Remembers resources that look like video files of a supported format
        var urlFormatCorrect: String? = null
        // A URL matches when it ends with a format in lower or upper case, or when the last
        // occurrence of the format is directly followed by '?'. If a format were ".mp4",
        // "v.mp4?t=3" would match and "v.mp4.html" would not. Mixed case such as ".Mp4" never
        // matches.
        CustomWebView.SUPPORTED_VIDEO_FORMATS.forEach { format ->
            if (url!!.endsWith(format) || url.endsWith(format.uppercase(Locale.ROOT)) ||
                if (url.contains(format)) url[url.lastIndexOf(format) + format.length] == '?'
                else (url.contains(format.uppercase(Locale.ROOT)) &&
                        url[url.lastIndexOf(format.uppercase(Locale.ROOT)) + format.length] == '?')
            )
                urlFormatCorrect = url
        }
        urlFormatCorrect?.let { urlVideo ->
            var isKnown = false
            // Duplicates are compared ignoring case, so the list keeps one entry per address.
            customWebView.urlVideos.forEach { if (it.equals(urlVideo, true)) isKnown = true }
            if (!isKnown) customWebView.urlVideos.add(urlVideo)
        }
    }

    override fun shouldInterceptRequest(
        webView: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? = shouldInterceptRequest(webView, request!!.url.toString())

    /**
     * When blocking is on and the URL matches, the blocked counter is increased and an empty
     * response replaces the real one; otherwise the default handling fetches the resource as
     * usual.
     */
    override fun shouldInterceptRequest(webView: WebView?, url: String?): WebResourceResponse? =
        if (UtilBlockAds.isEnabled(customWebView.context) && UtilBlockAds.isAd(url!!)) {
            UtilBlockAds.plusBlockedAd(customWebView.context)
            UtilBlockAds.createEmptyResource()
        } else super.shouldInterceptRequest(webView, url)

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(webView, url, favicon)
        // Refreshing the tab row and saving all tabs here shows the new URL at once, and clearing
        // urlVideos keeps collected videos tied to the current page only.
        ActivityMain.adapterTabs!!.notifyItemChanged(customWebView.positionInTabs)
        UtilTabs.savedTabs(customWebView.context, ActivityMain.tabs)
        customWebView.urlVideos.clear()
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        // The load is cancelled on any certificate error, with no prompt to proceed.
        handler!!.cancel()
    }

    override fun onReceivedError(
        webView: WebView?,
        errorCode: Int,
        description: String?,
        failedUrl: String?
    ) {
        try {
            // This is stored before the URL is parsed, so it is set even when parsing fails and no
            // error page is shown; onPageFinished reads it back.
            customWebView.failingUrl = failedUrl!!
            // Shows a local error page with links to cached copies of the failed page
            URL(failedUrl).let { url ->
                val protocolAndHost = "${url.protocol}://${url.host}/"
                val protocolAndHostHTMLA = "<a href=\"$protocolAndHost\">${protocolAndHost}</a>"
                val otherHTMLA = protocolAndHostHTMLA + failedUrl.replace(Regex(protocolAndHost), "")
                val webArchive = "<a href=\"http://web.archive.org/web/*/${failedUrl}\">WEB Archive</a>"
                val googleCache = "<a href=\"http://webcache.googleusercontent.com/search?q=cache:${failedUrl}\">Google Cache</a>"
                val errorPage = "<html>" +
                        "<head>" +
                        "<meta name=\"theme-color\" content=\"#AA0000\">" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " +
                        "minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                        "<title>ERROR $errorCode</title>" +
                        "</head>" +
                        "<body bgcolor=\"#FFFFFF\">" +
                        "<hr>" +
                        "<center>" +
                        "<b><font color=\"#FF0000\">" +
                        "<h1>ERROR $errorCode</h1>" +
                        "<br>" +
                        "<h3>$description</h3>" +
                        "<br>" +
                        "<h5>${otherHTMLA}</h5>" +
                        "</font></b>" +
                        "</center>" +
                        "<hr>" +
                        "<table border=\"2\" width=\"100%\"><tr>" +
                        "<th width=\"50%\">$googleCache</th>" +
                        "<th width=\"50%\">$webArchive</th>" +
                        "</tr></table></body></html>"
                // Loading this page also fires onPageFinished, which is how the failed address
                // still reaches history.
                webView!!.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null)
                ActivityMain.adapterTabs!!.notifyItemChanged(customWebView.positionInTabs)
            }
        } catch (e: MalformedURLException) {
        }
        // The default handler runs after the page is shown, whether or not the URL parsed.
        super.onReceivedError(webView, errorCode, description, failedUrl)
    }

    override fun onPageFinished(webView: WebView?, urlFinished: String) {
        super.onPageFinished(webView, urlFinished)
        ActivityMain.adapterTabs!!.notifyItemChanged(customWebView.positionInTabs)
        if (UtilDataPreferences.isSaveHistory(customWebView.context)) {
            val newUrlHistory =
                // The error page, loaded with no base URL, reports about:blank (older engines its data: URL)
                if (urlFinished.equals("data:text/html;charset=utf-8;base64,", true) || urlFinished.contains("about:blank")) customWebView.failingUrl
                else urlFinished
            // A missing title is stored as an empty string.
            val newTitleHistory: String = if (webView!!.title == null) "" else webView.title!!
            val newWebsite = ItemSite(newTitleHistory, newUrlHistory)
            val historyEntries = UtilDataPreferences.historySites(customWebView.context, null)
            // Only the first entry with the same URL, ignoring case, is removed. The new entry
            // then goes to index 0, so a revisit moves the page to the top instead of adding a
            // copy.
            for (i in 0 until historyEntries.size) {
                val history = historyEntries[i]
                if (history.url.equals(newWebsite.url, true)) {
                    historyEntries.removeAt(i)
                    break
                }
            }
            historyEntries.add(0, newWebsite)
            UtilDataPreferences.historySites(customWebView.context, historyEntries)
            // The visit counter grows on every finished load, including reloads of the same page.
            UtilDataPreferences.plusAmountVisitedOfURL(customWebView.context, newWebsite.url)
            // The feed adapter may not exist yet, so it is refreshed only when set.
            if (ActivityMain.adapterFeedLinks != null) ActivityMain.adapterFeedLinks!!.notifyDataSetChanged()
        }
        // Tabs are saved on every finish, even when history saving is off.
        UtilTabs.savedTabs(customWebView.context, ActivityMain.tabs)
    }
}
