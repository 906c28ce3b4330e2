/*
 * Drives the app's web engine callbacks under Robolectric by standing in for the engine: each test
 * launches the main screen through launchMain, then calls the page client and chrome client
 * registered on the current tab directly. It checks what reaches the screen, which intents are
 * started, which dialogs open, and what lands in preferences and static fields. client(), chrome()
 * and dialog() re-read the current tab and the latest dialog on every call, so they follow tab
 * switches and newly opened dialogs. launchMain clears some shared static state before each
 * launch, and several steps call idle() so that work posted to the main looper has run before the
 * assertions.
 */
package com.cynoto.toweb

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.cynoto.toweb.custom.CustomWebView
import com.cynoto.toweb.custom.CustomWebViewClient
import com.cynoto.toweb.shadows.ShadowWebViewOnDevice
import com.cynoto.toweb.utils.UtilBlockAds
import com.cynoto.toweb.utils.UtilDataPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebEngineTest {
    /**
     * The cast fails if the tab registered any other page client, so every test that calls
     * client() depends on CustomWebViewClient being installed at launch.
     */
    private fun client() = currentTab().shadow().webViewClient as CustomWebViewClient
    private fun chrome() = currentTab().shadow().webChromeClient
    /**
     * Returns whichever dialog was shown last, so a read right after an action sees the dialog
     * that action opened, or an older one if the action opened none.
     */
    private fun dialog() = latestDialog() as AlertDialog

    @Test
    fun linksGoToOtherAppsOrLoadInTheTab() {
        val main = launchMain().get()
        main.loadURL("https://example.com/", false, false)
        // Drops anything started during launch or loading, so nextStartedActivity below returns
        // only what the client itself sent.
        shadowOf(main).clearNextStartedActivities()
        val mail = Uri.parse("mailto:someone@example.com")
        // Registers an app that handles the mailto link so the client has a target; the intent it
        // sends is expected to carry extra text containing a fixed line.
        otherAppHandles(Intent(Intent.ACTION_SENDTO, mail))
        assertTrue(client().shouldOverrideUrlLoading(currentTab(), mail.toString()))
        val sent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("ToWeb\nhttps://play.google.com/store/apps/details?id=com.cynoto.toweb"))
        // Each link gets a matching handler first, a dial intent for tel and a view intent for the
        // others, and the started intent must keep the link's URI as its data.
        for (link in listOf("market://details?id=x", "tel:123", "geo:1,2", "rtsp://example.com/s")) {
            val intent = if (link.startsWith("tel")) Intent(Intent.ACTION_DIAL, Uri.parse(link)) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            otherAppHandles(intent)
            assertTrue(client().shouldOverrideUrlLoading(currentTab(), link))
            assertEquals(Uri.parse(link), shadowOf(main).nextStartedActivity.data)
        }
        // The intent: URI names a component of this app, yet the started intent is expected to
        // have no component and only the browsable category.
        otherAppHandles(Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).addCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(client().shouldOverrideUrlLoading(currentTab(), "intent://scan/#Intent;scheme=zxing;component=com.cynoto.toweb/.ActivitySettings;end"))
        val browsable = shadowOf(main).nextStartedActivity
        assertEquals(listOf(null, setOf(Intent.CATEGORY_BROWSABLE)), listOf(browsable.component, browsable.categories))
        // No handler was registered for this number, so the client still claims the link but
        // starts nothing.
        assertTrue(client().shouldOverrideUrlLoading(currentTab(), "tel:999"))
        assertNull(shadowOf(main).nextStartedActivity)
        // The tab's url changes to the link, showing that the client loads it itself even though
        // it returns true.
        assertTrue(client().shouldOverrideUrlLoading(currentTab(), "https://example.com/next"))
        assertEquals("https://example.com/next", currentTab().url)
    }

    @Test
    fun finishedPagesGoFirstInHistoryAndCountVisitsOnlyWhenSaving() {
        val main = launchMain().get()
        main.loadURL("https://a.example/", false, false)
        currentTab().pageFinished("https://a.example/")
        main.loadURL("https://b.example/", false, false)
        currentTab().pageFinished("https://b.example/")
        main.loadURL("https://a.example/", false, false)
        currentTab().pageFinished("https://a.example/")
        // Worked example: visits a, b, a leave the list as [a, b], not [a, b, a], because the
        // repeated a moves back to the front.
        assertEquals(listOf("https://a.example/", "https://b.example/"), UtilDataPreferences.historySites(main, null).map { it.url })
        // No title was received for the page, so the entry's title equals its URL.
        assertEquals("https://a.example/", UtilDataPreferences.historySites(main, null)[0].title)
        assertEquals(2, UtilDataPreferences.getAmountVisitedOfURL(main, "https://a.example/"))
        // While saving is on, the TABS preferences record one tab.
        assertEquals(1, app.getSharedPreferences("TABS", Context.MODE_PRIVATE).getInt("size", 0))

        // With saving off, c is left out of history and the saved tab count reads 0.
        UtilDataPreferences.isSaveHistory(main, false)
        main.loadURL("https://c.example/", false, false)
        currentTab().pageFinished("https://c.example/")
        assertEquals(2, UtilDataPreferences.historySites(main, null).size)
        assertEquals(0, app.getSharedPreferences("TABS", Context.MODE_PRIVATE).getInt("size", 0))
    }

    @Test
    fun failedLoadShowsTheErrorPageAndReloadsTheFailingUrl() {
        val main = launchMain().get()
        main.loadURL("https://example.com/a/b", false, false)
        // Passes the error code and description that the error page is expected to show, along
        // with the failing URL.
        client().onReceivedError(currentTab(), -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/a/b")
        val page = currentTab().shadow().lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h1>ERROR -2</h1>") && page.contains("net::ERR_NAME_NOT_RESOLVED"))
        // The URL is split into a link to its origin followed by the remaining path, "a/b"; the
        // lookup links below use the full URL.
        assertTrue(page.contains("<a href=\"https://example.com/\">https://example.com/</a>a/b"))
        assertTrue(page.contains("http://web.archive.org/web/*/https://example.com/a/b"))
        assertTrue(page.contains("http://webcache.googleusercontent.com/search?q=cache:https://example.com/a/b"))
        assertEquals("https://example.com/a/b", currentTab().failingUrl)

        // A data: page and about:blank finishing do not enter history, so the failing URL stays
        // first.
        currentTab().loadUrl("data:text/html;charset=utf-8;base64,")
        currentTab().pageFinished("data:text/html;charset=utf-8;base64,")
        assertEquals("https://example.com/a/b", UtilDataPreferences.historySites(main, null)[0].url)
        currentTab().pageFinished("about:blank")
        assertEquals("https://example.com/a/b", UtilDataPreferences.historySites(main, null)[0].url)
        // On reconnection, Broadcast.onConnect loads the stored failing URL back into the current
        // tab.
        Broadcast.onConnect(main)
        assertEquals("https://example.com/a/b", currentTab().url)
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        launchMain()
        var cancelled = false
        // The subclass only records whether cancel was called, so no real load is involved.
        client().onReceivedSslError(currentTab(), object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://example.com/"))
        assertTrue(cancelled)
    }

    @Test
    fun adHostsAndTheirSubdomainsAreBlockedWhileBlockingIsOn() {
        val main = launchMain().get()
        assertNotNull(client().shouldInterceptRequest(currentTab(), "https://doubleclick.net/ad.js"))
        val response = client().shouldInterceptRequest(currentTab(), "https://x.y.doubleclick.net/ad.js")!!
        // The substitute response has an empty body.
        assertEquals(0, response.data.available())
        // One count for the bare host and one for the subdomain gives 2.
        assertEquals(2, UtilBlockAds.getCountBlockedAds(main))
        assertNull(client().shouldInterceptRequest(currentTab(), "https://example.com/app.js"))
        assertNull(client().shouldInterceptRequest(currentTab(), "https://notdoubleclick.net/ad.js"))
        // With blocking off, requests go through and the count stays at 2.
        UtilBlockAds.setIsEnabled(main, false)
        assertNull(client().shouldInterceptRequest(currentTab(), "https://doubleclick.net/ad.js"))
        assertEquals(2, UtilBlockAds.getCountBlockedAds(main))
    }

    @Test
    fun videoResourcesAreRememberedOncePerPage() {
        launchMain()
        val tab = currentTab()
        for (url in listOf("https://e.com/a.mp4", "https://e.com/a.mp4", "https://e.com/b.webm?t=1", "https://e.com/C.OGV",
                "https://e.com/page.html", "https://e.com/mp4.txt"))
            client().onLoadResource(tab, url)
        // Of six loads, the repeated a.mp4 is dropped, while page.html and mp4.txt do not end in a
        // video extension, so three remain, in the order first seen.
        assertEquals(listOf("https://e.com/a.mp4", "https://e.com/b.webm?t=1", "https://e.com/C.OGV"), tab.urlVideos)
        // Starting a new page clears the list, so videos from one page never show on the next.
        client().onPageStarted(tab, "https://e.com/next", null)
        assertTrue(tab.urlVideos.isEmpty())
    }

    @Test
    fun progressTitleAndIconReachTheScreenAndCache() {
        val main = launchMain().get()
        main.loadURL("https://example.com/", false, false)
        chrome().onProgressChanged(currentTab(), 40)
        assertEquals(40, main.view<ProgressBar>(R.id.activity_main_pb_main_progress).progress)
        // Mid-load, the clear-or-stop button is shown; at 100 it is hidden.
        assertEquals(View.VISIBLE, main.view<View>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility)
        chrome().onProgressChanged(currentTab(), 100)
        assertEquals(View.GONE, main.view<View>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility)
        chrome().onReceivedTitle(currentTab(), "Example")
        chrome().onReceivedIcon(currentTab(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        assertTrue(File(main.cacheDir, "favicon-example.com.png").exists())
    }

    @Test
    fun fullscreenVideoShowsOverTheWindowAndBackHidesIt() {
        val main = launchMain().get()
        val video = View(main)
        // Counts calls to the callback, which back should make exactly once.
        var hidden = 0
        chrome().onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertSame(main.window.decorView, video.parent)
        assertNotNull(CustomWebView.customViewCallback)
        main.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertNull(CustomWebView.customViewCallback)
    }

    @Test
    fun fileChooserOpensTheFileManagerAndHandsBackThePickOrNothing() {
        val main = launchMain().get()
        val picked = mutableListOf<Array<Uri>?>()
        // createIntent returns an empty intent, and the file manager's class name shows the
        // chooser built its own intent instead.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome().onShowFileChooser(currentTab(), ValueCallback { picked.add(it) }, params))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityFileManager::class.java.name, started.intent.component!!.className)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // MODE_OPEN_MULTIPLE becomes the allow-multiple extra on the started intent.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The result has to come back with this request code for the pick to reach the callback.
        assertEquals(3, started.requestCode)
        val file = Uri.fromFile(File(main.filesDir, "a.txt"))
        // Delivers the result to the activity as if the file manager had finished with one picked
        // file.
        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked.single()!!.toList())
        assertNull(CustomWebView.uploadMessages)

        chrome().onShowFileChooser(currentTab(), ValueCallback { picked.add(it) }, params)
        // A cancelled result passes null to the page's callback rather than an empty array.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, android.app.Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun javaScriptDialogsAnswerTheirResults() {
        launchMain()
        val confirmed = mutableListOf<JsResult>()
        val results = mutableListOf<JsResult>()
        // Each result is added to results, and its receiver records it in confirmed when notified;
        // outcome checks the shadow's cancel flag first, so a result counts as "ok" only when it
        // was notified and not cancelled.
        fun result() = JsResult { confirmed.add(it) }.also { results.add(it) }
        fun outcome() = results.map { if (shadowOf(it).wasCancelled()) "cancel" else if (it in confirmed) "ok" else "open" }

        chrome().onJsAlert(currentTab(), "u", "hello", result())
        assertEquals("hello", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirm and leave-page dialogs are each run three times: positive, negative, then
        // dismissed.
        for (show in listOf<(JsResult) -> Unit>(
            { chrome().onJsConfirm(currentTab(), "u", "sure?", it) },
            { chrome().onJsBeforeUnload(currentTab(), "u", "leave?", it) })) {
            show(result())
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            show(result())
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            show(result())
            // Dismissing without a button counts as a cancel, just as the negative button does.
            dialog().cancel()
        }
        idle()
        // Worked trace: alert OK gives "ok", then confirm gives "ok", "cancel", "cancel", and
        // leave-page gives the same three, seven entries in all.
        assertEquals(listOf("ok", "ok", "cancel", "cancel", "ok", "cancel", "cancel"), outcome())

        val prompts = mutableListOf<String>()
        // A prompt's receiver records the text it reports; these results never enter confirmed.
        val prompt = { JsPromptResult { prompts.add((it as JsPromptResult).stringResult) }.also { results.add(it) } }
        chrome().onJsPrompt(currentTab(), "u", "name?", "Ann", prompt())
        // The dialog has no id for its field, so the test finds the first EditText in its view
        // tree, which holds the default value.
        val field = findEdit(dialog().window!!.decorView)!!
        assertEquals("Ann", field.text.toString())
        field.setText("Bob")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        chrome().onJsPrompt(currentTab(), "u", "name?", "Ann", prompt())
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        chrome().onJsPrompt(currentTab(), "u", "name?", "Ann", prompt())
        dialog().cancel()
        idle()
        // Only the OK press reports a string; negative and dismissal add nothing to prompts.
        assertEquals(listOf("Bob"), prompts)
        // The OK'd prompt reads "open" because its receiver writes to prompts, not confirmed, and
        // the other two are cancelled.
        assertEquals(listOf("open", "cancel", "cancel"), outcome().takeLast(3))
    }

    /**
     * A depth-first search that returns the first EditText found, or null if the tree has none.
     */
    private fun findEdit(v: View): EditText? = if (v is EditText) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    @Test
    fun permissionsGeolocationAndNewWindows() {
        val main = launchMain().get()
        var granted: Array<String>? = null
        chrome().onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.com")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>?) { granted = resources }
            override fun deny() {}
        })
        idle()
        // The grant happens in posted work, hence the idle above, and passes back exactly the
        // resources requested.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted!!.toList())
        val answers = mutableListOf<Pair<Boolean, Boolean>>()
        // Pass 0 presses positive and pass 1 negative; the size check before each press shows the
        // callback waits for the user.
        for ((asked, button) in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).withIndex()) {
            chrome().onGeolocationPermissionsShowPrompt("https://example.com", GeolocationPermissions.Callback { _, allow, retain -> answers.add(allow to retain) })
            assertEquals(asked, answers.size)
            assertEquals("https://example.com wants to know your location", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog().getButton(button).performClick()
            idle()
        }
        // Either answer is retained; only the allow flag follows the button.
        assertEquals(listOf(true to true, false to true), answers)
        assertTrue(currentTab().settings.supportMultipleWindows())
        assertFalse(currentTab().settings.allowFileAccessFromFileURLs || currentTab().settings.allowUniversalAccessFromFileURLs)

        // A new window request opens a second tab, makes it current, hands it to the opener
        // through the transport and sends the message.
        val opener = currentTab()
        val transport = opener.WebViewTransport()
        var delivered = false
        val msg = Message.obtain(Handler(Looper.getMainLooper()) { delivered = true; true }, 0, transport)
        // The handler marks delivered only when the message is actually sent, which happens in
        // posted work run by idle.
        assertTrue(opener.shadow().webChromeClient.onCreateWindow(opener, false, true, msg))
        idle()
        assertEquals(2, ActivityMain.tabs.size)
        assertSame(currentTab(), transport.webView)
        assertTrue(delivered)
    }

    /**
     * Fakes a long press by setting the hit result and calling onCreateContextMenu with null menu
     * and info; the menu comes out as a dialog, not a context menu.
     */
    private fun longPress(type: Int, extra: String): AlertDialog {
        currentTab().shadow().setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        currentTab().onCreateContextMenu(null, currentTab(), null)
        return dialog()
    }

    @Test
    fun longPressMenuCopiesSharesAndOpens() {
        val main = launchMain().get()
        main.loadURL("https://example.com/", false, false)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        var menu = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/a%20b")
        // The title shows the link decoded, "a%20b" as "a b", and copying puts that decoded text
        // on the clipboard and in a toast.
        assertEquals("https://example.com/a b", menu.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1)!!.text.toString())
        menu.findViewById<View>(R.id.dialog_content_web_menu_ll_1)!!.performClick()
        assertEquals("https://example.com/a b", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("https://example.com/a b", ShadowToast.getTextOfLatestToast())
        // A long click on the copy row shares through a chooser instead of copying.
        menu.findViewById<View>(R.id.dialog_content_web_menu_ll_1)!!.performLongClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_1)!!.performClick()
        // Opening makes a second tab with the undecoded URL, but the current position stays 0, so
        // it opens behind the current tab.
        assertEquals(2, ActivityMain.tabs.size)
        assertEquals("https://example.com/a%20b", ActivityMain.tabs[1].url)
        assertEquals(0, ActivityMain.positionTab)

        menu = longPress(WebView.HitTestResult.IMAGE_TYPE, "https://example.com/i.png")
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_2)!!.visibility)
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_2)!!.performClick()
        // The download dialog proposes the last path segment of the image URL as the file name.
        assertEquals("i.png", dialog().findViewById<EditText>(R.id.dialog_content_download_et)!!.text.toString())

        // For an image inside a link, the link comes from the focus node href, not from the hit
        // result, which holds the image URL.
        Shadow.extract<ShadowWebViewOnDevice>(currentTab()).focusNodeHref = "https://example.com/link"
        menu = longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.com/i.png")
        assertEquals("https://example.com/link", menu.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1)!!.text.toString())
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.dialog_content_web_menu_ll_2)!!.visibility)

        // For a phone number, the first button dials tel:123 and the second starts an insert
        // intent.
        menu = longPress(WebView.HitTestResult.PHONE_TYPE, "123")
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_1)!!.performClick()
        assertEquals(Uri.parse("tel:123"), shadowOf(main).nextStartedActivity.data)
        menu = longPress(WebView.HitTestResult.PHONE_TYPE, "123")
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_2)!!.performClick()
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).nextStartedActivity.action)
        menu = longPress(WebView.HitTestResult.EMAIL_TYPE, "a@example.com")
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_1)!!.performClick()
        assertEquals(Uri.parse("mailto:a@example.com"), shadowOf(main).nextStartedActivity.data)
        // An address is copied as is; for maps it is encoded into a geo query, so "1 Main St"
        // becomes "geo:0,0?q=1+Main+St".
        menu = longPress(WebView.HitTestResult.GEO_TYPE, "1 Main St")
        menu.findViewById<View>(R.id.dialog_content_web_menu_ll_1)!!.performClick()
        assertEquals("1 Main St", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_1)!!.performClick()
        assertEquals("geo:0,0?q=1+Main+St", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun imageInsideALinkCopiesSharesAndOpensTheLink() {
        val main = launchMain().get()
        main.loadURL("https://example.com/", false, false)
        Shadow.extract<ShadowWebViewOnDevice>(currentTab()).focusNodeHref = "https://example.com/link"
        val menu = longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.com/i.png")
        // Each action is followed by idle because its result is only checked after posted work has
        // run.
        menu.findViewById<View>(R.id.dialog_content_web_menu_ll_1)!!.performClick()
        idle()
        assertEquals("https://example.com/link", (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        menu.findViewById<View>(R.id.dialog_content_web_menu_ll_1)!!.performLongClick()
        idle()
        // The chooser wraps the share intent, so the text is read from its EXTRA_INTENT.
        assertEquals("https://example.com/link", shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        menu.findViewById<View>(R.id.dialog_content_web_menu_1_ib_1)!!.performClick()
        idle()
        assertEquals("https://example.com/link", ActivityMain.tabs[1].url)

        // Plus signs and a stray percent sign pass through unchanged into the share text, with no
        // decoding as in the anchor title.
        Shadow.extract<ShadowWebViewOnDevice>(currentTab()).focusNodeHref = "https://example.com/c++?q=50%off"
        longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.com/i.png").findViewById<View>(R.id.dialog_content_web_menu_ll_1)!!.performLongClick()
        idle()
        assertEquals("https://example.com/c++?q=50%off", shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anSmsLinkShowsNoMenu() {
        launchMain()
        val before = latestDialog()
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "sms:123")
        assertSame(before, latestDialog())
    }

    @Test
    fun playingVideoShowsTheDownloadButton() {
        val main = launchMain().get()
        main.loadURL("https://example.com/", false, false)
        val jsi = currentTab().shadow().getJavascriptInterface("JSI") as CustomWebView.JSInterface
        val button = main.view<View>(R.id.activity_main_fab_download_video)
        // The button only changes after idle, since the report arrives off the main thread's
        // current step.
        jsi.detectedCurrentPlayingVisibleVideo("https://example.com/v/clip.mp4")
        idle()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals("clip.mp4", dialog().findViewById<EditText>(R.id.dialog_content_download_et)!!.text.toString())

        // An empty report hides the button when the tab has no recorded video resources.
        jsi.detectedCurrentPlayingVisibleVideo("")
        idle()
        assertEquals(View.GONE, button.visibility)
        // With one recorded resource, an empty report still leads the button to offer that file,
        // "only.webm".
        currentTab().urlVideos.add("https://example.com/only.webm")
        jsi.detectedCurrentPlayingVisibleVideo("")
        idle()
        button.performClick()
        assertEquals("only.webm", dialog().findViewById<EditText>(R.id.dialog_content_download_et)!!.text.toString())
    }
}
