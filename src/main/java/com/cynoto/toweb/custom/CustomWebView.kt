/*
 * Extends WebView to apply the browser's settings, show or hide the main activity's bottom panel
 * as the user drags, and run small page scripts that report back through a JavaScript bridge named
 * "JSI". setUp installs the clients, download listener, context-menu listener and settings, and
 * runs only from the two constructors that take a plain Context. A long press opens a
 * bottom-anchored dialog whose rows and buttons depend on what was pressed: link, phone number,
 * map address, e-mail, image or linked image. Values such as the last touch position and the
 * pressed item's extra live in the companion object, so every instance shares them. Touch
 * handling, menu actions and the bridge cast the context to ActivityMain, so the view must be
 * hosted by that activity.
 */
package com.cynoto.toweb.custom

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.ActivitySourceCode
import com.cynoto.toweb.App
import com.cynoto.toweb.R
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText

import java.net.URLEncoder

/**
 * Class which is extended to override WebView
 */
class CustomWebView : WebView, View.OnCreateContextMenuListener {
    /**
     * Created once per view as a property initializer, so it already exists when a constructor
     * body calls setUp and installs it.
     */
    private var wvc: WebViewClient = CustomWebViewClient(this)
    /**
     * Public and reassignable, but setUp only installs the value held at construction time; a
     * later assignment has no effect unless the new client is also passed to setWebChromeClient.
     */
    var wcc: WebChromeClient = WebChromeClientImpl(this)
    /**
     * Same rule as the chrome client: setUp registers whatever listener this holds when it runs.
     */
    var dl: DownloadListener = WebViewDownloadListener(this)

    /**
     * This constructor and the one taking the back-press flag are the only ones that call setUp;
     * the XML-inflation constructors below keep WebView's default clients and settings.
     */
    constructor(context: Context?) : super(context) {
        setUp()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * Property initializers run before this body, so the flag is first set to its default true and
     * then replaced by the argument before setUp runs.
     */
    constructor(
        context: Context?,
        isMayToGetFeedIfNoHistoryDuringBackPressed: Boolean
    ) : super(context) {
        this.isMayToGetFeedIfNoHistoryDuringBackPressed =
            isMayToGetFeedIfNoHistoryDuringBackPressed
        setUp()
    }

    /**
     * Starts empty for each view; the public setter lets callers replace the whole list.
     */
    var urlVideos: ArrayList<String> = arrayListOf()

    var positionInTabs = 0

    /**
     * Controls publicTitle: while false, the title is the app name instead of the page title.
     */
    var isVisibleWebView = false

    /**
     * Defaults to true; only the flag constructor changes it within this class.
     */
    var isMayToGetFeedIfNoHistoryDuringBackPressed = true

    /**
     * Fallback address used by publicReload and publicURL when the page is the empty base64 data
     * URL, blank or about:blank; empty until a caller sets it.
     */
    var failingUrl = ""

    /**
     * Applies the whole configuration in one pass and adds the "JSI" bridge at the end, so it
     * should run once per instance before any page loads.
     */
    private fun setUp() {
        overScrollMode = OVER_SCROLL_NEVER
        webViewClient = wvc
        webChromeClient = wcc
        setDownloadListener(dl)
        setOnCreateContextMenuListener(this)
        // This comes after the context-menu listener is registered because registering that
        // listener makes the view long-clickable; this line clears the flag again.
        isLongClickable = false
        // The file-URL restrictions exist only from API 16, and the autoplay switch only from API
        // 17, hence the nested version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowFileAccessFromFileURLs = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.mediaPlaybackRequiresUserGesture = false
            }
        }

        // Set the used User Agent.
        try {
            // Reads the untouched default agent from a throwaway WebView, then appends " <app
            // name>/<versionName>". A default agent "X" with app name "App" and version "2" gives
            // "X App/2".
            settings.userAgentString =
                (WebView(context).settings.userAgentString + " " + context.getString(
                    R.string.app_name
                )
                        + "/" + context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the same agent is built with the version replaced by
            // "1", e.g. "X App/1".
            settings.userAgentString =
                (WebView(context).settings.userAgentString + " " + context.getString(
                    R.string.app_name
                ) + "/1")
        }
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = true
        // Reflects the user preference; the two script launchers below turn this on briefly and
        // then restore it from the same preference.
        settings.javaScriptEnabled = UtilDataPreferences.isJavaScript(context)
        settings.builtInZoomControls = true
        settings.setSupportZoom(true)
        settings.displayZoomControls = false
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.pluginState = WebSettings.PluginState.ON_DEMAND
        settings.textSize = WebSettings.TextSize.NORMAL
        settings.allowFileAccess = true
        settings.setAllowContentAccess(true)
        settings.setGeolocationEnabled(true)
        // Automatic image loading also follows a stored preference, read only once here.
        settings.loadsImagesAutomatically = UtilDataPreferences.isUploadImages(context)
        settings.setAppCacheEnabled(true)
        // 1024 * 1024 * 32 = 33,554,432 bytes (32 MiB), converted to Long because the setter takes
        // a long.
        settings.setAppCacheMaxSize((1024 * 1024 * 32).toLong())
        // Cache and database directories sit under the app's private files directory, for example
        // filesDir + "/cache/".
        settings.setAppCachePath(context.filesDir.absolutePath + "/cache/")
        settings.saveFormData = true
        settings.savePassword = true
        settings.databaseEnabled = true
        settings.databasePath = context.filesDir.absolutePath + "/databases/"
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.domStorageEnabled = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.setEnableSmoothTransition(true)
        settings.setRenderPriority(WebSettings.RenderPriority.NORMAL)
        settings.defaultTextEncodingName = "utf-8"
        // Enable / disable third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie control is per WebView and exists only from Lollipop; older
            // devices skip the call and keep the platform default.
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(this, UtilDataPreferences.isCookies(context))
        }
        // Exposes JSInterface to pages as window.JSI, which the scripts in
        // getCurrentPlayingVisibleVideo and launchJSFunctionShowSourceCode call. On API 17+ only
        // its @JavascriptInterface methods are reachable from script.
        addJavascriptInterface(JSInterface(), "JSI")
    }

    /**
     * Down and up events record the finger's y and ask the page for the playing video. Move events
     * compare y with the previous value: a downward drag (y grows) shows the bottom panel, an
     * upward drag hides it, and an unchanged y leaves it alone. For example, lastY 300 then a move
     * to 320 gives VISIBLE, then 310 gives GONE.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
            // lastY sits in the companion object, so a gesture on one instance sets the starting
            // point for the next move on any other instance.
            lastY = event.y
            getCurrentPlayingVisibleVideo()
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            if (event.y > lastY) {
                (context as ActivityMain).findViewById<View>(R.id.activity_main_ll_bottom_panel).visibility =
                    View.VISIBLE
            } else if (event.y < lastY) {
                (context as ActivityMain).findViewById<View>(R.id.activity_main_ll_bottom_panel).visibility =
                    View.GONE
            }
            // Updated on every move so each comparison is against the previous event, not the
            // touch-down point.
            lastY = event.y
        }
        // Always delegates afterwards, so scrolling, zoom and clicks keep working and the
        // superclass result is returned unchanged.
        return super.onTouchEvent(event)
    }

    /**
     * Does nothing on WebView builds without FORCE_DARK, leaving page rendering as it was.
     */
    fun setIsDarkMode(isDarkMode: Boolean) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (isDarkMode) {
                WebSettingsCompat.setForceDark(
                    settings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
            } else {
                WebSettingsCompat.setForceDark(
                    settings,
                    WebSettingsCompat.FORCE_DARK_OFF
                )
            }
        }
    }


    /**
     * Method which is used to detect the currently playing video
     */
    fun getCurrentPlayingVisibleVideo() {
        // Script URLs need JavaScript enabled, so it is forced on for this call and set back to
        // the preference right after.
        settings.javaScriptEnabled = true
        // Walks every video element in document order and keeps the currentSrc of the last one
        // that has played past 0, is neither paused nor ended, and has readyState above 2. If none
        // qualifies, it sends an empty string to the bridge.
        loadUrl(
            "javascript:\n" +
                    "var urlVideo = \"\";\n" +
                    "var videos = document.getElementsByTagName(\"video\");\n" +
                    "for (video of videos) {\n" +
                    "    const isVideoPlaying = !!(video.currentTime > 0 && !video.paused && !video.ended && video.readyState > 2);\n" +
                    "    if (isVideoPlaying) {\n" +
                    "        urlVideo = video.currentSrc;\n" +
                    "    }\n" +
                    "}\n" +
                    "window.JSI.detectedCurrentPlayingVisibleVideo(urlVideo);"
        )
        settings.javaScriptEnabled = UtilDataPreferences.isJavaScript(context)
    }

    /**
     * Method which launches JavaScript passing the page HTML to showHTML
     */
    fun launchJSFunctionShowSourceCode() {
        // Same enable-then-restore pattern as video detection, so the page's own scripts follow
        // the preference again once this returns.
        settings.javaScriptEnabled = true
        // Wraps the html element's innerHTML in new html tags, so the element's own attributes and
        // the doctype are not part of the text sent to showHTML.
        loadUrl("javascript:window.JSI.showHTML('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');")
        settings.javaScriptEnabled = UtilDataPreferences.isJavaScript(context)
    }

    /**
     * Method which is used to reload publicly
     */
    fun publicReload(isReloadIfPageNormallyLoaded: Boolean) {
        // When either the current or the original URL is exactly the empty base64 HTML data URL
        // (case ignored), the page that failed is loaded again from failingUrl. Otherwise a plain
        // reload happens only when asked; with the flag false, a normally loaded page is left as
        // it is.
        if (url != null && url.equals(
                "data:text/html;charset=utf-8;base64,",
                ignoreCase = true
            )
        ) {
            loadUrl(failingUrl)
        } else if (originalUrl != null && originalUrl.equals(
                "data:text/html;charset=utf-8;base64,",
                ignoreCase = true
            )
        ) {
            loadUrl(failingUrl)
        } else if (isReloadIfPageNormallyLoaded) {
            reload()
        }
    }

    /**
     * Method which is used publicly to get current URL.
     * @return - returns public URL
     */
    val publicURL: String
        get() {
            var url = this.url
            if (url == null || url.isEmpty()) {
                url = originalUrl
                if (url == null) {
                    url = ""
                }
            }
            return if (url.contains("data:text/html;charset=utf-8;base64,")
                || url.length == 0
                || url.contains("about:blank")
            ) {
                UtilDataText.decodeURL(failingUrl)
            } else {
                UtilDataText.decodeURL(url)
            }
        }

    /**
     * Method which is used publicly to get title.
     * @return - returns text with title
     */
    val publicTitle: String
        get() {
            // A hidden view always reports the app name; a visible one uses the page title and
            // falls back to publicURL when the title is null.
            return if (isVisibleWebView) {
                if (title == null) publicURL else title
            } else {
                resources.getString(R.string.app_name)
            }
        }

    /**
     * Leaves the system menu argument unused and builds a custom dialog from
     * dialog_content_web_menu instead, placed at the bottom of the window. The dialog is shown
     * only inside a matched branch, so unlisted hit types, and links starting with "sms", open
     * nothing.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        val builder = AlertDialog.Builder(context)
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_content_web_menu, null)
        builder.setView(view)
        val dialog = builder.create()
        if (dialog.window != null) {
            val window = dialog.window!!
            val params = window.attributes
            params.gravity = Gravity.BOTTOM
            window.attributes = params
        }
        // The local copy shadows the WebView property, so one hit test result is used for both the
        // type and the extra.
        val hitTestResult = hitTestResult
        // Saved in the companion field because the click listeners read it when tapped, not when
        // built; they therefore see the extra from the most recent menu opened on any instance.
        hitTestExtra = hitTestResult.extra
        when (hitTestResult.type) {
            HitTestResult.ANCHOR_TYPE, HitTestResult.SRC_ANCHOR_TYPE -> {
                // Links whose extra starts with "sms" get no dialog at all.
                if (!hitTestExtra!!.startsWith("sms")) {
                    // Row 1 shows the decoded link. A tap copies it and shows it in a toast, and a
                    // long press opens a share chooser titled with the same text.
                    view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                                clipboard?.setPrimaryClip(
                                    ClipData.newPlainText(
                                        "Url",
                                        UtilDataText.decodeURL(hitTestExtra)
                                    )
                                )
                                UtilDataText.showToast(
                                    context,
                                    UtilDataText.decodeURL(hitTestExtra),
                                    Toast.LENGTH_SHORT
                                )
                            }
                        }
                    )
                    view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(
                        object : View.OnLongClickListener {
                            override fun onLongClick(v: View?): Boolean {
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.putExtra(Intent.EXTRA_TEXT, UtilDataText.decodeURL(hitTestExtra))
                                intent.type = "text/plain"
                                context.startActivity(
                                    Intent.createChooser(
                                        intent,
                                        UtilDataText.decodeURL(hitTestExtra)
                                    )
                                )
                                return true
                            }
                        }
                    )
                    view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1).text =
                        UtilDataText.decodeURL(hitTestExtra)
                    // The first button opens the link in the main activity through loadURL, with
                    // the dialog dismissed first.
                    view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).visibility =
                        View.VISIBLE
                    view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setImageResource(
                        R.drawable.ic_open_in_new
                    )
                    view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                                (context as ActivityMain).loadURL(hitTestExtra, true, false)
                            }
                        }
                    )
                    dialog.show()
                }
            }
            // Phone extras are shown, copied and shared after Uri.decode, so "%2B" becomes "+".
            // The dial button below builds its tel: URI from the raw extra instead.
            HitTestResult.PHONE_TYPE -> {
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).visibility = View.VISIBLE
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "Phone",
                                    Uri.decode(hitTestExtra)
                                )
                            )
                            UtilDataText.showToast(context, Uri.decode(hitTestExtra), Toast.LENGTH_SHORT)
                        }
                    }
                )
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(
                    object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.putExtra(Intent.EXTRA_TEXT, Uri.decode(hitTestExtra))
                            intent.type = "text/plain"
                            context.startActivity(
                                Intent.createChooser(
                                    intent,
                                    Uri.decode(hitTestExtra)
                                )
                            )
                            return true
                        }
                    }
                )
                view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1).text =
                    Uri.decode(hitTestExtra)
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setImageResource(
                    R.drawable.ic_phone
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            // ACTION_VIEW on a tel: URI opens the dialer with the number filled in
                            // rather than placing the call.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "tel:" + hitTestExtra
                                    )
                                )
                            )
                        }
                    }
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_2).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_2).setImageResource(
                    R.drawable.ic_person_add
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_2).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            // An ACTION_INSERT intent with the contacts content type opens the
                            // new-contact screen with the decoded number filled in.
                            val intent = Intent(Intent.ACTION_INSERT)
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(hitTestExtra))
                            intent.type = ContactsContract.Contacts.CONTENT_TYPE
                            context.startActivity(intent)
                        }
                    }
                )
                dialog.show()
            }
            // Address extras are shown, copied and shared exactly as received, without any
            // decoding.
            HitTestResult.GEO_TYPE -> {
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).visibility = View.VISIBLE
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "Geo",
                                    hitTestExtra
                                )
                            )
                            UtilDataText.showToast(
                                context,
                                hitTestExtra!!,
                                Toast.LENGTH_SHORT
                            )
                        }
                    }
                )
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(
                    object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.putExtra(Intent.EXTRA_TEXT, hitTestExtra)
                            intent.type = "text/plain"
                            context.startActivity(Intent.createChooser(intent, hitTestExtra))
                            return true
                        }
                    }
                )
                view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1).text =
                    hitTestExtra
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setImageResource(
                    R.drawable.ic_map
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            // The address is form-encoded into a geo query using the platform
                            // default charset, so "1 Main St" becomes "geo:0,0?q=1+Main+St"; the
                            // 0,0 coordinates leave the search to the query.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "geo:0,0?q=" + URLEncoder.encode(
                                            hitTestExtra
                                        )
                                    )
                                )
                            )
                        }
                    }
                )
                dialog.show()
            }
            // E-mail extras are used raw; the send button opens a mailto: URI built from the
            // address.
            HitTestResult.EMAIL_TYPE -> {
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).visibility = View.VISIBLE
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "Mail",
                                    hitTestExtra
                                )
                            )
                            UtilDataText.showToast(
                                context,
                                hitTestExtra!!,
                                Toast.LENGTH_SHORT
                            )
                        }
                    }
                )
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(
                    object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.putExtra(Intent.EXTRA_TEXT, hitTestExtra)
                            intent.type = "text/plain"
                            context.startActivity(Intent.createChooser(intent, hitTestExtra))
                            return true
                        }
                    }
                )
                view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1).text =
                    hitTestExtra
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setImageResource(
                    R.drawable.ic_send
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "mailto:" + hitTestExtra
                                    )
                                )
                            )
                        }
                    }
                )
                dialog.show()
            }
            // For a plain image the extra is the image address. The first button opens it in the
            // main activity, and the second passes it to downloadFile together with the current
            // publicURL.
            HitTestResult.IMAGE_TYPE -> {
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).visibility = View.VISIBLE
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "Url",
                                    UtilDataText.decodeURL(hitTestExtra)
                                )
                            )
                            UtilDataText.showToast(
                                context,
                                UtilDataText.decodeURL(hitTestExtra),
                                Toast.LENGTH_SHORT
                            )
                        }
                    }
                )
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(
                    object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.putExtra(Intent.EXTRA_TEXT, UtilDataText.decodeURL(hitTestExtra))
                            intent.type = "text/plain"
                            context.startActivity(
                                Intent.createChooser(
                                    intent,
                                    UtilDataText.decodeURL(hitTestExtra)
                                )
                            )
                            return true
                        }
                    }
                )
                view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1).text =
                    UtilDataText.decodeURL(hitTestExtra)
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setImageResource(
                    R.drawable.ic_image
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            (context as ActivityMain).loadURL(hitTestExtra, true, false)
                        }
                    }
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_2).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_2).setImageResource(
                    R.drawable.ic_downloads
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_2).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            (context as ActivityMain).downloadFile(hitTestExtra!!, publicURL, 0)
                        }
                    }
                )
                dialog.show()
            }
            // A linked image gets two rows: row 1 for the link target, fetched through
            // requestFocusNodeHref, and row 2 for the image address, taken from the hit-test
            // extra.
            HitTestResult.IMAGE_ANCHOR_TYPE, HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                // The right-hand handler still refers to the view's handler property, because the
                // local name is not in scope until after this declaration.
                val handler = handler.obtainMessage()
                // Asks the WebView to place the focused node's "url", "title" and "src" in the
                // message data; only "url" is read below.
                requestFocusNodeHref(handler)
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).visibility = View.VISIBLE
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnClickListener(CopyLinkListener(this))
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_1).setOnLongClickListener(ShareLinkListener(this))
                view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_1).text =
                    UtilDataText.decodeURL(handler.data.getString("url"))
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setImageResource(
                    R.drawable.ic_open_in_new
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_1_ib_1).setOnClickListener(LoadLinkListener(this, dialog))
                // Row 2 repeats the plain-image actions for the image address: copy on tap, share
                // on long press, then open and download buttons.
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_2).visibility = View.VISIBLE
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_2).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "Url",
                                    UtilDataText.decodeURL(hitTestExtra)
                                )
                            )
                            UtilDataText.showToast(
                                context,
                                UtilDataText.decodeURL(hitTestExtra),
                                Toast.LENGTH_SHORT
                            )
                        }
                    }
                )
                view.findViewById<View>(R.id.dialog_content_web_menu_ll_2).setOnLongClickListener(
                    object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.putExtra(Intent.EXTRA_TEXT, UtilDataText.decodeURL(hitTestExtra))
                            intent.type = "text/plain"
                            context.startActivity(
                                Intent.createChooser(
                                    intent,
                                    UtilDataText.decodeURL(hitTestExtra)
                                )
                            )
                            return true
                        }
                    }
                )
                view.findViewById<TextView>(R.id.dialog_content_web_menu_tv_2).text =
                    UtilDataText.decodeURL(hitTestExtra)
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_2_ib_1).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_2_ib_1).setImageResource(
                    R.drawable.ic_image
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_2_ib_1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            (context as ActivityMain).loadURL(hitTestExtra, true, false)
                        }
                    }
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_2_ib_2).visibility =
                    View.VISIBLE
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_2_ib_2).setImageResource(
                    R.drawable.ic_downloads
                )
                view.findViewById<ImageButton>(R.id.dialog_content_web_menu_2_ib_2).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            (context as ActivityMain).downloadFile(hitTestExtra!!, publicURL, 0)
                        }
                    }
                )
                dialog.show()
            }
            else -> {}
        }
    }


    /**
     * Declared inner so bridge methods can reach the hosting view's context; the webView property
     * exposes that same instance.
     */
    inner class JSInterface {
        val webView = this@CustomWebView

        /**
         * Sends the page markup to ActivitySourceCode under the "code" extra and waits for a
         * result tagged App.REQUEST_CODE_SCREEN_SOURCE_CODE.
         */
        @JavascriptInterface
        fun showHTML(html: String?) {
            val intent = Intent(this@CustomWebView.context, ActivitySourceCode::class.java)
            intent.putExtra("code", html)
            (this@CustomWebView.context as ActivityMain).startActivityForResult(intent, App.REQUEST_CODE_SCREEN_SOURCE_CODE)
        }

        /**
         * Bridge calls arrive on a WebView background thread, so the result is posted to the UI
         * thread. A null URL becomes "", the same value the script sends when no video is playing.
         */
        @JavascriptInterface
        fun detectedCurrentPlayingVisibleVideo(url: String?) {
            (this@CustomWebView.context as ActivityMain).runOnUiThread(DetectedVideoRunnable(this, url ?: ""))
        }
    }


    /**
     * Companion members are shared by every CustomWebView in the process, not kept per tab.
     */
    companion object {
        /**
         * Single-file and multi-file upload callbacks are held here so the same pending callback
         * is reachable from any instance.
         */
        var uploadMessage: ValueCallback<Uri?>? = null
        var uploadMessages: ValueCallback<Array<Uri>?>? = null
        var customViewCallback: WebChromeClient.CustomViewCallback? = null
        private var lastY = 0f
        /**
         * Extensions in lowercase, each with a leading dot.
         */
        val SUPPORTED_VIDEO_FORMATS = arrayOf(".mp4", ".3gp", ".avi", ".webm", ".ogv")
        /**
         * Starts as "" and is replaced on every long press; the hit-test extra it stores may be
         * null.
         */
        var hitTestExtra: String? = ""
    }
}
