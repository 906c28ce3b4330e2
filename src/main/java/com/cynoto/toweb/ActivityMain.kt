/*
 * The main browser screen keeps every open page as a CustomWebView in the shared companion list
 * tabs, with positionTab indexing the page on screen. Each tab is shown either as its page or as a
 * feed of site links and news. selectTab is the hub: addTab, closeTab, loadURL, back handling and
 * most button handlers first change tab state and then call selectTab, which redraws the web
 * container, bottom panel, input hint and tab counter. A search panel opens over the bottom panel,
 * and getSearchURL turns the typed text into an address or a search. A tab overview panel offers
 * per-page actions, results from other screens arrive in onActivityResult, and background tasks
 * fill the feed with favicons and headlines while downloadFile queues files for the download
 * service.
 */
package com.cynoto.toweb

import android.Manifest
import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebIconDatabase
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebViewFeature

import com.blikoon.qrcodescanner.QrCodeActivity
import com.cynoto.toweb.adapters.AdapterRecyclerViewFeedLinks
import com.cynoto.toweb.adapters.AdapterRecyclerViewHistoryInputSearchQueriesAndUrl
import com.cynoto.toweb.adapters.AdapterRecyclerViewNews
import com.cynoto.toweb.adapters.AdapterRecyclerViewTabs
import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.custom.CustomWebView
import com.cynoto.toweb.items.ItemArticle
import com.cynoto.toweb.items.ItemBookmark
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilBlockAds
import com.cynoto.toweb.utils.UtilDataBase
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText
import com.cynoto.toweb.utils.UtilGraphic
import com.cynoto.toweb.utils.UtilNetwork
import com.cynoto.toweb.utils.UtilSearch
import com.cynoto.toweb.utils.UtilStorage
import com.cynoto.toweb.utils.UtilTabs
import com.google.ads.consent.ConsentInformation
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.GoogleDotView

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer

import org.json.JSONObject
import org.json.JSONTokener
import org.jsoup.Jsoup

/**
 * Every caller that indexes tabs with positionTab relies on onCreate leaving at least one tab with
 * positionTab pointing at it; closeTab keeps this by adding a fresh tab when the last one goes.
 */
class ActivityMain : AppCompatActivity() {

    /**
     * Companion fields are static, so they outlive a recreated activity instance and can be
     * reached from other classes without a reference to the activity; onCreate reassigns tabs and
     * positionTab on every creation.
     */
    companion object {
        var adapterFeedLinks: AdapterRecyclerViewFeedLinks? = null
        var adapterFeedNews: AdapterRecyclerViewNews? = null
        var adapterTabs: AdapterRecyclerViewTabs? = null
        var tabs = arrayListOf<CustomWebView>()
        /**
         * -1 means no tab is selected yet; addTab increments it before inserting, so the first tab
         * lands at index 0.
         */
        var positionTab = -1
    }

    /**
     * Only one of these two listeners is registered, chosen by API level in onCreate, and
     * onDestroy unregisters whichever one is non-null.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityReceiver: Broadcast? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        // initial() must run before the tab code below, because it calls setContentView and
        // creates adapterTabs; selectTab and addTab both dereference adapterTabs with !! and look
        // up views.
        super.onCreate(savedInstanceState)
        // The page icon database is opened in the app's private "icons" directory.
        WebIconDatabase.getInstance().open(getDir("icons", Context.MODE_PRIVATE).path)
        // Below Lollipop the cookie sync manager is created here and cookie acceptance follows the
        // stored preference. From Lollipop on, whole-document drawing is enabled instead, so
        // capturePicture in the screenshot action can render the full page and not only the
        // visible part.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(applicationContext)
            CookieManager.getInstance().setAcceptCookie(UtilDataPreferences.isCookies(this))
        } else {
            WebView.enableSlowWholeDocumentDraw()
        }
        MobileAds.initialize(this@ActivityMain)
        initial()
        UtilBlockAds.init(this)
        loadFrequentlyVisitedSites()
        loadNews()
        // The tab list is replaced by what UtilTabs.savedTabs returns when called with null. If
        // that list is empty, positionTab is set to -1 so that addTab's increment places the new
        // tab at 0.
        tabs = UtilTabs.savedTabs(this@ActivityMain, null)
        if (tabs.size > 0) {
            positionTab = 0
            selectTab(positionTab)
        } else {
            positionTab = -1
            addTab(true)
        }
        // The launch intent is replayed only on a fresh start; a recreated activity (see
        // onConfigurationChanged) arrives with a saved state, so the same URL or search is not
        // opened a second time.
        if (savedInstanceState == null) {
            onNewIntent(intent)
        }
        // Storage permissions are requested on every launch from Android M on; screenshots and
        // downloads write to external storage. The result of the request is not read in this
        // class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 0
        )
        // The callback matches networks that have internet capability on any of the cellular,
        // Wi-Fi or VPN transports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val networkRequestBuilder = NetworkRequest.Builder().apply {
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            }
            networkCallback = NetworkAvailableCallback(this@ActivityMain)
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.registerNetworkCallback(
                networkRequestBuilder.build(), networkCallback!!
            )
        } else {
            // Before Lollipop, a broadcast receiver listens for connectivity changes and for Wi-Fi
            // state and network state changes instead.
            connectivityReceiver = Broadcast()
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).apply {
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            })
        }
        ConsentInformation.getInstance(this@ActivityMain).apply {
            // The consent listener receives both the activity and this ConsentInformation
            // instance.
            requestConsentInfoUpdate(arrayOf("pub-0000000000000000"), ConsentUpdateListener(this@ActivityMain, this))
        }
    }

    /**
     * Handles VIEW/PICK, web search and assist intents. The rule for where a page opens is the
     * same for the first two: if the only tab is still showing its feed, the page loads into that
     * tab; otherwise a new tab is opened and switched to. For example, on a cold start with one
     * empty tab, a link opens in place rather than as a second tab.
     */
    public override fun onNewIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_PICK) {
            if (tabs.size == 1 && !tabs[0].isVisibleWebView) loadURL(
                intent.dataString, false, false
            ) else loadURL(intent.dataString, true, true)
        }
        if (intent.action == Intent.ACTION_WEB_SEARCH) {
            // The query extra is turned into an address by the currently chosen search system; the
            // same one-tab-on-feed rule as above picks the tab.
            if (tabs.size == 1 && !tabs[0].isVisibleWebView) loadURL(
                UtilSearch.getCurrentSearchSystemItem(this@ActivityMain).makeSearchURL(
                    intent.getStringExtra(
                        SearchManager.QUERY
                    )
                ), false, false
            ) else loadURL(
                UtilSearch.getCurrentSearchSystemItem(
                    this@ActivityMain
                ).makeSearchURL(intent.getStringExtra(SearchManager.QUERY)), true, true
            )
        }
        // An assist intent only opens the search panel with the keyboard.
        if (intent.action == Intent.ACTION_ASSIST) openSearch(null)
        // Stored so that getIntent returns the latest intent rather than the one that first
        // started the activity.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onResume() {
        // Only the selected tab is resumed, while onPause pauses all of them; this matches
        // selectTab, which keeps every tab other than the current one paused.
        CookieSyncManager.getInstance().startSync()
        super.onResume()
        tabs[positionTab].onResume()
        tabs[positionTab].resumeTimers()
        // Fullscreen mode is reapplied from the preference each time the screen returns to the
        // foreground.
        App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this@ActivityMain), this@ActivityMain)
    }

    override fun onPause() {
        CookieSyncManager.getInstance().stopSync()
        super.onPause()
        for (t in tabs) {
            t.pauseTimers()
            t.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        // On KitKat and later, every tab runs a script that stops window.localStream if the page
        // has defined one, so media streams a page holds do not keep running while the screen is
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) for (t in tabs) t.evaluateJavascript(
            "if (window.localStream) { window.localStream.stop(); }", null
        )
    }

    override fun onDestroy() {
        // Unregisters whichever network listener onCreate registered; the other field is still
        // null.
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.unregisterNetworkCallback(it) }
        connectivityReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    fun openSearch(v: View?) {
        // These three buttons are hidden before the early return, so they are hidden even when the
        // panel is already open.
        findViewById<ImageButton>(R.id.activity_main_ib_qr_scan).visibility = View.GONE
        findViewById<View>(R.id.activity_main_iv_show_main_menu).visibility = View.GONE
        findViewById<Button>(R.id.activity_main_b_show_tabs).visibility = View.GONE
        if (isOpenedSearch()) return
        // Opening darkens the bottom panel with a translucent black background and makes the input
        // line focusable; closeSearch reverses both.
        findViewById<LinearLayout>(R.id.activity_main_ll_bottom_panel).setBackgroundColor(
            Color.parseColor("#CC000000")
        )
        findViewById<EditText>(R.id.activity_main_et_smart_line).isFocusableInTouchMode = true
        findViewById<View>(R.id.activity_main_v_for_set_position_bottom_panel).visibility = View.GONE
        findViewById<View>(R.id.activity_main_fl_search_panel).visibility = View.VISIBLE
        // When the input is empty and the hint holds a real address, not the default prompt, that
        // address is copied into the input and selected, so typing replaces it. For example, on a
        // page whose hint is its URL, opening search shows that URL fully selected.
        if (findViewById<EditText>(R.id.activity_main_et_smart_line).text.toString()
                .isEmpty() && !findViewById<EditText>(R.id.activity_main_et_smart_line).hint.toString()
                .equals(getString(R.string.url_or_search_query), ignoreCase = true)
        ) {
            findViewById<EditText>(R.id.activity_main_et_smart_line).setText(
                findViewById<EditText>(R.id.activity_main_et_smart_line).hint
            )
            findViewById<EditText>(R.id.activity_main_et_smart_line).selectAll()
        }
        // The clear button is shown only when there is text to clear; the text watcher in
        // initial() keeps it in step afterwards.
        if (findViewById<EditText>(R.id.activity_main_et_smart_line).text.toString().isNotEmpty()) {
            findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility = View.VISIBLE
        }
        findViewById<EditText>(R.id.activity_main_et_smart_line).isCursorVisible = true
        (this@ActivityMain.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
            toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
            findViewById<EditText>(R.id.activity_main_et_smart_line).requestFocus()
            showSoftInput(findViewById(R.id.activity_main_et_smart_line), InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * The visibility of the search panel is the only record of whether search is open; openSearch
     * and closeSearch both consult it before changing anything.
     */
    fun isOpenedSearch(): Boolean = findViewById<View>(R.id.activity_main_fl_search_panel).visibility == View.VISIBLE

    fun closeSearch(v: View?) {
        // The tabs button is restored before the early return, so it reappears even when the panel
        // was not open.
        findViewById<Button>(R.id.activity_main_b_show_tabs).visibility = View.VISIBLE
        if (!isOpenedSearch()) return
        // The menu icon is hidden only when the tab shows its feed, has no URL and cannot go
        // forward, meaning there is no page to switch back to.
        if (!tabs[positionTab].isVisibleWebView && tabs[positionTab].url == null && !tabs[positionTab].canGoForward()) findViewById<View>(
            R.id.activity_main_iv_show_main_menu
        ).visibility = View.GONE else findViewById<View>(R.id.activity_main_iv_show_main_menu).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.activity_main_ll_bottom_panel).setBackgroundColor(Color.TRANSPARENT)
        findViewById<View>(R.id.activity_main_v_for_set_position_bottom_panel).visibility = View.VISIBLE
        findViewById<View>(R.id.activity_main_fl_search_panel).visibility = View.GONE
        findViewById<EditText>(R.id.activity_main_et_smart_line).isFocusableInTouchMode = false
        (this@ActivityMain.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
            hideSoftInputFromWindow(findViewById<EditText>(R.id.activity_main_et_smart_line).windowToken, 0)
        }
        // Clearing the text also triggers the text watcher, which calls adapter.filter() on the
        // history list.
        findViewById<EditText>(R.id.activity_main_et_smart_line).setText("")
        findViewById<EditText>(R.id.activity_main_et_smart_line).isCursorVisible = false
        // With a page on screen, the clear button doubles as a stop button and is shown while
        // progress is below 100; on the feed, the QR button takes its place.
        if (tabs[positionTab].isVisibleWebView) {
            findViewById<ImageButton>(R.id.activity_main_ib_qr_scan).visibility = View.GONE
            if (tabs[positionTab].progress != 100) findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                View.VISIBLE else findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                View.GONE
        } else {
            findViewById<ImageButton>(R.id.activity_main_ib_qr_scan).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility = View.GONE
        }
        // The current tab's item is rebound so its tab card reflects any change.
        adapterTabs!!.notifyItemChanged(positionTab)
    }

    /**
     * Метод для кнопки R.id.activity_main_ib_clear_smart_line_or_stop_loading
     *
     * @param view View
     */
    fun clickToClearSmartLineOrStopLoading(view: View?) {
        // With search open the button clears the input. Otherwise it works as a stop button, but
        // only while the page is loading (progress below 100). If the stopped tab never reached a
        // URL, the tab either falls back to its feed or is closed, depending on its
        // isMayToGetFeedIfNoHistoryDuringBackPressed flag; tabs opened through loadURL's new-tab
        // path have that flag false and are closed.
        if (isOpenedSearch()) {
            findViewById<EditText>(R.id.activity_main_et_smart_line).setText("")
        } else {
            if (tabs[positionTab].progress != 100) {
                tabs[positionTab].stopLoading()
                if (tabs[positionTab].url == null) {
                    if (tabs[positionTab].isMayToGetFeedIfNoHistoryDuringBackPressed) {
                        tabs[positionTab].isVisibleWebView = false
                    } else closeTab(positionTab, false)
                }
                // selectTab redraws the screen after the state change; closeTab has already
                // selected a neighbouring tab, so this call redraws that tab.
                selectTab(positionTab)
            }
        }
    }

    /**
     * Метод для кнопки R.id.activity_main_b_show_tabs
     */
    private fun showTabs() {
        // The whole tab list is rebound and scrolled to the current tab each time the panel opens.
        adapterTabs!!.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.layout_tabs_rv_tabs).scrollToPosition(positionTab)
        findViewById<View>(R.id.layout_tabs_rl_root).visibility = View.VISIBLE
        // The ad is visible only when the current tab shows a page, and a new ad is requested only
        // when the device is online and the ad view is neither shown nor already loading.
        findViewById<AdView>(R.id.layout_tabs_av_in_tabs).visibility =
            if (tabs[positionTab].isVisibleWebView) View.VISIBLE else View.GONE
        if (UtilNetwork.isConnectedToINTERNET(this@ActivityMain)) if (!findViewById<AdView>(R.id.layout_tabs_av_in_tabs).isShown && !findViewById<AdView>(
                R.id.layout_tabs_av_in_tabs
            ).isLoading
        ) findViewById<AdView>(R.id.layout_tabs_av_in_tabs).loadAd(
            AdRequest.Builder().build()
        )
        // All click listeners in this panel are set again each time it opens, and each one reads
        // positionTab when tapped. Every action ends with hideTabs.
        findViewById<FloatingActionButton>(R.id.layout_tabs_fab_add_tab).setOnClickListener {
            addTab(true)
            hideTabs(null)
        }
        // Back and refresh are enabled only when a page is on screen; otherwise both are disabled
        // and drawn at half opacity.
        if (tabs[positionTab].isVisibleWebView) {
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_back).isEnabled = true
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_back).alpha = 1f
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_back).setOnClickListener {
                hideTabs(null)
                onBackPressed()
            }
            findViewById<ImageButton>(R.id.layout_tabs_ib_refresh).isEnabled = true
            findViewById<ImageButton>(R.id.layout_tabs_ib_refresh).alpha = 1f
            findViewById<ImageButton>(R.id.layout_tabs_ib_refresh).setOnClickListener {
                tabs[positionTab].publicReload(true)
                hideTabs(null)
            }
        } else {
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_back).isEnabled = false
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_back).alpha = 0.5f
            findViewById<ImageButton>(R.id.layout_tabs_ib_refresh).isEnabled = false
            findViewById<ImageButton>(R.id.layout_tabs_ib_refresh).alpha = 0.5f
        }
        // Forward is enabled in two cases: the tab shows its feed but still has a URL, where
        // forward just brings the page back, or the WebView itself can go forward.
        if (!tabs[positionTab].isVisibleWebView && tabs[positionTab].url != null) {
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).isEnabled = true
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).alpha = 1f
        } else if (tabs[positionTab].canGoForward()) {
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).isEnabled = true
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).alpha = 1f
        } else {
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).isEnabled = false
            findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).alpha = 0.5f
        }
        findViewById<ImageButton>(R.id.layout_tabs_ib_to_forward).setOnClickListener {
            // On the feed, forward only switches the tab back to its page; otherwise it navigates
            // the WebView's history forward.
            if (!tabs[positionTab].isVisibleWebView) {
                tabs[positionTab].isVisibleWebView = true
                selectTab(positionTab)
            } else
                tabs[positionTab].goForward()
            hideTabs(null)
        }
        if (tabs[positionTab].isVisibleWebView) {
            findViewById<ImageButton>(R.id.layout_tabs_ib_bookmark).visibility = View.VISIBLE
            // The star is filled when ItemBookmark.searchInBookmarks finds the current address,
            // and empty when it returns null.
            if (ItemBookmark.searchInBookmarks(
                    this@ActivityMain, tabs[positionTab].publicURL
                ) == null
            ) findViewById<ImageButton>(R.id.layout_tabs_ib_bookmark).setImageResource(R.drawable.ic_star_border) else findViewById<ImageButton>(
                R.id.layout_tabs_ib_bookmark
            ).setImageResource(R.drawable.ic_star)
            findViewById<ImageButton>(R.id.layout_tabs_ib_bookmark).setOnClickListener {
                val intentBookmark = Intent(this@ActivityMain, ActivityBookmarks::class.java)
                // The bookmarks screen receives the address and, if present, the title;
                // ACTION_SEND is set only when the page is already bookmarked. The address that
                // screen returns is loaded by onActivityResult under the shared history/bookmarks
                // request code.
                if (ItemBookmark.searchInBookmarks(
                        this@ActivityMain, tabs[positionTab].publicURL
                    ) != null
                ) {
                    intentBookmark.action = Intent.ACTION_SEND
                    intentBookmark.putExtra(Intent.EXTRA_TEXT, tabs[positionTab].publicURL)
                    if (tabs[positionTab].title != null) intentBookmark.putExtra(
                        Intent.EXTRA_SUBJECT, tabs[positionTab].title
                    )
                } else {
                    intentBookmark.putExtra(Intent.EXTRA_TEXT, tabs[positionTab].publicURL)
                    if (tabs[positionTab].title != null) intentBookmark.putExtra(
                        Intent.EXTRA_SUBJECT, tabs[positionTab].title
                    )
                }
                startActivityForResult(intentBookmark, App.REQUEST_CODE_SCREEN_HISTORY_OR_BOOKMARKS)
                hideTabs(null)
            }
            findViewById<ImageButton>(R.id.layout_tabs_ib_change_theme).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.layout_tabs_ib_change_theme).setOnClickListener {
                // Flips the night theme preference; selectTab then applies it through
                // setIsDarkMode or, without FORCE_DARK support, by dimming the container.
                UtilDataPreferences.isNightTheme(this@ActivityMain, !UtilDataPreferences.isNightTheme(this@ActivityMain))
                selectTab(positionTab)
                hideTabs(null)
            }
        } else {
            findViewById<ImageButton>(R.id.layout_tabs_ib_bookmark).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.layout_tabs_ib_change_theme).visibility = View.INVISIBLE
        }
        if (tabs[positionTab].isVisibleWebView) {
            // The page action panel appears only when a page is on screen; otherwise the whole
            // panel is hidden.
            findViewById<LinearLayout>(R.id.layout_tabs_ll_functional_panel).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.layout_tabs_ib_screenshot).setOnClickListener {
                // The bitmap is as large as the whole page. For example, a 1080×20000 px page
                // needs 1080·20000·4 = 86,400,000 bytes at ARGB_8888. A page of zero width or
                // height produces no file, but the panel is still closed.
                val pic = tabs[positionTab].capturePicture()
                if (pic.width > 0 && pic.height > 0) {
                    val bmp = Bitmap.createBitmap(pic.width, pic.height, Bitmap.Config.ARGB_8888)
                    pic.draw(Canvas(bmp))
                    // Screenshots go to a Screenshots folder, under a folder named after the app,
                    // in external storage; the folder is created if missing, and each file is
                    // named from the current Unix time in seconds, formatted by UtilDataText.
                    val naturalPath = File(
                        "" + Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Screenshots/"
                    )
                    if (!naturalPath.exists()) naturalPath.mkdirs()
                    val path = File(
                        naturalPath, UtilDataText.unixTimeToDateAndTime(System.currentTimeMillis() / 1000) + ".png"
                    )
                    try {
                        // The PNG is encoded in memory first and then written in one call; use
                        // closes the file stream even if the write throws.
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                        FileOutputStream(path).use { it.write(byteArrayOutputStream.toByteArray()) }
                        val intent = Intent(Intent.ACTION_VIEW)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.apply {
                                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                setDataAndType(
                                    FileProvider.getUriForFile(
                                        this@ActivityMain, "$packageName.provider", path
                                    ), "image/*"
                                )
                            }
                        } else intent.setDataAndType(Uri.fromFile(path), "image/*")
                        // The viewer is started only if some app can handle the intent; the image
                        // is saved either way.
                        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
                        // The file is announced to the media scanner by broadcast (KitKat and
                        // later) or by a media-mounted broadcast for its folder (earlier). It is
                        // then scanned again through MediaScannerConnection and also inserted into
                        // the MediaStore images table.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            mediaScanIntent.data = Uri.fromFile(path)
                            sendBroadcast(mediaScanIntent)
                        } else if (path.parentFile != null) {
                            val parent = path.parentFile
                            sendBroadcast(
                                Intent(
                                    Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + parent?.absolutePath)
                                )
                            )
                        }
                        MediaScannerConnection.scanFile(this@ActivityMain, arrayOf(path.absolutePath), null, null)
                        MediaStore.Images.Media.insertImage(
                            contentResolver, path.absolutePath, path.name, path.name
                        )
                    } catch (e: Exception) {
                        // Any failure while saving or announcing is reported as a toast showing
                        // the exception text.
                        UtilDataText.showToast(this@ActivityMain, e.toString(), Toast.LENGTH_SHORT)
                    }
                }
                hideTabs(null)
            }
            findViewById<ImageButton>(R.id.layout_tabs_ib_find_in_page).setOnClickListener {
                // Opens the WebView's find-in-page bar.
                tabs[positionTab].showFindDialog(null, true)
                hideTabs(null)
            }
            findViewById<ImageButton>(R.id.layout_tabs_ib_share).setOnClickListener {
                val intentSend = Intent()
                intentSend.action = Intent.ACTION_SEND
                // The shared text is the page address followed by a footer with the app name and
                // its store listing address; the subject is the page title when there is one.
                intentSend.putExtra(
                    Intent.EXTRA_TEXT, (tabs[positionTab].publicURL + "\n\n---\n" + getString(R.string.app_name)
                        + "\nhttps://play.google.com/store/apps/details?id=" + packageName)
                )
                if (tabs[positionTab].title != null) intentSend.putExtra(Intent.EXTRA_SUBJECT, tabs[positionTab].title)
                intentSend.type = "text/plain"
                if (intentSend.resolveActivity(packageManager) != null) startActivity(
                    Intent.createChooser(intentSend, "Share URL")
                )
                hideTabs(null)
            }
            findViewById<ImageButton>(R.id.layout_tabs_ib_translate).setOnClickListener {
                // Loads a translated view of the current page into the same tab. The target
                // language comes from the system locale (for example "de" gives tl=de), and the
                // page address is URL-encoded into the u parameter.
                loadURL(
                    "https://translate.google.com/translate?sl=auto&tl=" + Resources.getSystem().configuration.locale.language + "&js=y&u=" + Uri.encode(tabs[positionTab].publicURL),
                    false,
                    false
                )
                hideTabs(null)
            }
            findViewById<ImageButton>(R.id.layout_tabs_ib_code).setOnClickListener {
                // Source viewing is left to the tab's own method.
                tabs[positionTab].launchJSFunctionShowSourceCode()
                hideTabs(null)
            }
            // loadWithOverviewMode doubles as the desktop-mode flag. True means the desktop user
            // agent is active, and the icon then offers the phone (mobile) version.
            if (tabs[positionTab].settings.loadWithOverviewMode) findViewById<ImageButton>(R.id.layout_tabs_ib_change_version).setImageResource(
                R.drawable.ic_phone_android
            ) else findViewById<ImageButton>(R.id.layout_tabs_ib_change_version).setImageResource(R.drawable.ic_computer)
            findViewById<ImageButton>(R.id.layout_tabs_ib_change_version).setOnClickListener {
                // Switching to mobile sets the user agent to a fresh WebView's default with " <app
                // name>/<versionName>" appended. If the version or the string lookup fails, the
                // user agent stays unchanged, but the mode flag still flips.
                if (tabs[positionTab].settings.loadWithOverviewMode) {
                    try {
                        tabs[positionTab].settings.userAgentString = WebView(this@ActivityMain).settings.userAgentString + " " + getString(
                            R.string.app_name
                        ) + "/" + packageManager.getPackageInfo(
                            packageName,
                            0
                        ).versionName
                    } catch (ignored: PackageManager.NameNotFoundException) {
                    } catch (ignored: Resources.NotFoundException) {
                    }
                    tabs[positionTab].settings.loadWithOverviewMode = false
                } else {
                    // Switching to desktop sets a fixed desktop Chrome user agent and turns
                    // overview mode on.
                    tabs[positionTab].settings.userAgentString =
                        "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36"
                    tabs[positionTab].settings.loadWithOverviewMode = true
                }
                // If the tab currently shows the bare data URL used for its error page, the
                // failing address is loaded again, since a plain reload would only reload the
                // error page.
                if (tabs[positionTab].url != null && tabs[positionTab].url.equals(
                        "data:text/html;charset=utf-8;base64,", ignoreCase = true
                    )
                ) tabs[positionTab].loadUrl(tabs[positionTab].failingUrl) else tabs[positionTab].reload()
                hideTabs(null)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) findViewById<ImageButton>(
                R.id.layout_tabs_ib_print
            ).setOnClickListener {
                (this@ActivityMain.getSystemService(Context.PRINT_SERVICE) as PrintManager?)?.apply {
                    // The print job is named after the page title, or after the app when the title
                    // is empty; from Lollipop on, the title is also passed to the document
                    // adapter.
                    var title = tabs[positionTab].publicTitle
                    if (title.isEmpty()) title = resources.getString(R.string.app_name)
                    val printAdapter: PrintDocumentAdapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) tabs[positionTab].createPrintDocumentAdapter(
                        title
                    ) else tabs[positionTab].createPrintDocumentAdapter()
                    print(title, printAdapter, PrintAttributes.Builder().build())
                }
                hideTabs(null)
            } else findViewById<View>(R.id.layout_tabs_ib_print).visibility = View.GONE
            // The panel header shows the current page title.
            findViewById<TextView>(R.id.layout_tabs_tv_title_page).text = tabs[positionTab].publicTitle
        } else findViewById<View>(R.id.layout_tabs_ll_functional_panel).visibility = View.GONE
    }

    fun hideTabs(v: View?) {
        // Only hides the panel; the listeners set by showTabs stay until the panel is opened
        // again.
        findViewById<View>(R.id.layout_tabs_rl_root).visibility = View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // While a fullscreen custom view is shown (customViewCallback set), the activity is not
        // recreated, so that view is not torn down. Otherwise recreate() runs onCreate again with
        // a saved state, and the tabs are reloaded through UtilTabs.
        if (CustomWebView.customViewCallback == null) recreate()
    }

    /**
     * Start initial.
     */
    private fun initial() {
        // Every findViewById in this class depends on this layout being set first.
        setContentView(R.layout.activity_main)
        // An ad for the tabs panel is requested up front when the device is online.
        if (UtilNetwork.isConnectedToINTERNET(this@ActivityMain)) findViewById<AdView>(R.id.layout_tabs_av_in_tabs).loadAd(
            AdRequest.Builder().build()
        )
        // On first launch only: a dialog whose button loads the privacy policy into the current
        // tab, one seed bookmark for the app's store page titled with the swipe-to-remove hint,
        // and the same item appended to search history. The bookmark is written as JSON to a file
        // in the private BOOKMARKS directory, named after the current time in milliseconds.
        if (UtilDataPreferences.isFirstLaunch(this@ActivityMain)) {
            AlertDialog.Builder(this@ActivityMain).apply {
                setMessage(R.string.auto_agree_pp)
                setPositiveButton(R.string.privacy_policy) { _, _ ->
                    loadURL(
                        "https://browser-app.example/storage/privacy_policy.html", false, false
                    )
                }
            }.create().show()
            val itemSite = ItemSite(
                getString(R.string.swipe_to_remove), "https://play.google.com/store/apps/details?id=$packageName"
            )
            ItemBookmark().apply {
                title = itemSite.title
                url = itemSite.url
            }.let {
                val dir = UtilStorage.getDirInPrivateMode(this, "BOOKMARKS")
                if (!dir.exists()) dir.mkdirs()
                val fileName = "" + System.currentTimeMillis()
                val file = File(dir, fileName)
                UtilStorage.writeTextToFile(file, it.toJSON())
            }
            // historySearch is read with null, appended to, and then written back by passing the
            // changed list.
            UtilDataPreferences.historySearch(this@ActivityMain, null).apply {
                add(itemSite)
                UtilDataPreferences.historySearch(this@ActivityMain, this)
            }
        }
        // The link grid's column count comes from the adapter's own helper.
        findViewById<RecyclerView>(R.id.layout_feed_rv_links).layoutManager = GridLayoutManager(
            this@ActivityMain, AdapterRecyclerViewFeedLinks.getSpanCountForGridLayoutManager(this@ActivityMain)
        )
        adapterFeedLinks = AdapterRecyclerViewFeedLinks(this@ActivityMain).also {
            findViewById<RecyclerView>(R.id.layout_feed_rv_links).adapter = it
        }
        findViewById<RecyclerView>(R.id.layout_feed_rv_links).setHasFixedSize(true)
        // The news list's nested scrolling is turned off below, so it scrolls with the outer
        // NestedScrollView rather than on its own.
        adapterFeedNews = AdapterRecyclerViewNews(this).also {
            findViewById<RecyclerView>(R.id.layout_feed_rv_content).adapter = it
        }
        findViewById<RecyclerView>(R.id.layout_feed_rv_content).isNestedScrollingEnabled = false
        // The scroll offset at setup time is handed to FeedScrollListener as its starting point;
        // both feed lists start at half opacity.
        val scrollPreviousPos = findViewById<NestedScrollView>(R.id.layout_feed_nsv_root).scrollY
        findViewById<RecyclerView>(R.id.layout_feed_rv_links).alpha = 0.5f
        findViewById<RecyclerView>(R.id.layout_feed_rv_content).alpha = 0.5f
        findViewById<NestedScrollView>(R.id.layout_feed_nsv_root).apply {
            isSmoothScrollingEnabled = true
            setOnScrollChangeListener(FeedScrollListener(this@ActivityMain, scrollPreviousPos))
        }
        adapterTabs = AdapterRecyclerViewTabs(this).also {
            findViewById<RecyclerView>(R.id.layout_tabs_rv_tabs).adapter = it
        }
        // Swiping and dragging on the tab list are handled by the shared ItemTouchHelper callback
        // working against adapterTabs.
        adapterTabs!!.let {
            ItemTouchHelper(
                CustomItemTouchHelperDragNDropAndSwipe.SimpleItemTouchHelperCallback(it, true, true)
            ).attachToRecyclerView(
                findViewById(R.id.layout_tabs_rv_tabs)
            )
        }
        findViewById<ImageView>(R.id.activity_main_iv_show_main_menu).setOnClickListener {
            // The menu icon toggles the current tab between its page and its feed, then redraws.
            tabs[positionTab].let { webViewUnderTab ->
                webViewUnderTab.isVisibleWebView = !webViewUnderTab.isVisibleWebView
                selectTab(positionTab)
            }
        }
        findViewById<FloatingActionButton>(R.id.activity_main_fab_open_settings).setOnClickListener {
            startActivityForResult(
                Intent(this@ActivityMain, ActivitySettings::class.java), App.REQUEST_CODE_SCREEN_SETTINGS
            )
        }
        // History and bookmarks share one request code, because both screens return an "url" extra
        // that onActivityResult loads into the current tab.
        findViewById<FloatingActionButton>(R.id.activity_main_fab_open_history).setOnClickListener {
            startActivityForResult(
                Intent(this@ActivityMain, ActivityHistory::class.java), App.REQUEST_CODE_SCREEN_HISTORY_OR_BOOKMARKS
            )
        }
        findViewById<FloatingActionButton>(R.id.activity_main_fab_open_screen_bookmarks).setOnClickListener {
            startActivityForResult(
                Intent(this@ActivityMain, ActivityBookmarks::class.java), App.REQUEST_CODE_SCREEN_HISTORY_OR_BOOKMARKS
            )
        }
        findViewById<FloatingActionButton>(R.id.activity_main_fab_open_downloads).setOnClickListener {
            startActivity(
                Intent(this@ActivityMain, ActivityDownloads::class.java)
            )
        }
        findViewById<ImageButton>(R.id.activity_main_ib_change_fullscreen_mode).setOnClickListener {
            // Flips and applies fullscreen mode; selectTab then updates the fullscreen icon on the
            // feed.
            UtilDataPreferences.isFullscreenMode(this@ActivityMain, !UtilDataPreferences.isFullscreenMode(this@ActivityMain))
            App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this@ActivityMain), this@ActivityMain)
            selectTab(positionTab)
        }
        findViewById<ImageButton>(R.id.activity_main_ib_qr_scan).setOnClickListener {
            // On Android M and later without camera permission, a tap only requests the
            // permission; the scanner starts on a tap made once the permission is held. Its result
            // arrives under REQUEST_CODE_QR_SCAN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(
                arrayOf(Manifest.permission.CAMERA), 0
            ) else startActivityForResult(
                Intent(this@ActivityMain, QrCodeActivity::class.java), App.REQUEST_CODE_QR_SCAN
            )
        }
        findViewById<Button>(R.id.activity_main_b_show_tabs).setOnClickListener { showTabs() }
        // A long press opens a new tab that falls back to the feed on back.
        findViewById<Button>(R.id.activity_main_b_show_tabs).setOnLongClickListener {
            addTab(true)
            true
        }
        // Pull-to-refresh on the web container uses a dot header; load-more at the bottom is
        // disabled.
        findViewById<TwinklingRefreshLayout>(R.id.activity_main_trl_web_container).setHeaderView(
            GoogleDotView(this@ActivityMain)
        )
        findViewById<TwinklingRefreshLayout>(R.id.activity_main_trl_web_container).setEnableLoadmore(
            false
        )
        findViewById<TwinklingRefreshLayout>(R.id.activity_main_trl_web_container).setOnRefreshListener(
            WebContainerRefreshListener()
        )
        findViewById<EditText>(R.id.activity_main_et_smart_line).let {
            // The history list filters itself from the input on each change. Typing while the
            // panel is closed opens it, and emptying the input hides the clear button.
            AdapterRecyclerViewHistoryInputSearchQueriesAndUrl(this@ActivityMain, it).also { adapter ->
                findViewById<RecyclerView>(R.id.activity_main_rv_history_input_search_queries_and_url).adapter = adapter
                ItemTouchHelper(
                    CustomItemTouchHelperDragNDropAndSwipe.SimpleItemTouchHelperCallback(adapter, false, true)
                ).attachToRecyclerView(
                    findViewById(R.id.activity_main_rv_history_input_search_queries_and_url)
                )
                findViewById<EditText>(R.id.activity_main_et_smart_line).addTextChangedListener(
                    object : TextWatcher {
                        override fun afterTextChanged(s: Editable) {
                            adapter.filter()
                            if (s.isEmpty()) {
                                if (isOpenedSearch()) findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                                    View.GONE
                            } else {
                                if (isOpenedSearch()) findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                                    View.VISIBLE else openSearch(null)
                            }
                        }

                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        }
                    }
                )
            }
        }
        // The keyboard action with an empty input acts as back (which closes the open search
        // panel); otherwise the text goes to getSearchURL. Returning true marks the action as
        // handled.
        findViewById<EditText>(R.id.activity_main_et_smart_line)
            .setOnEditorActionListener { _, _, _ ->
                if (findViewById<EditText>(R.id.activity_main_et_smart_line).text.toString()
                        .isEmpty()
                ) onBackPressed() else {
                    getSearchURL(findViewById<EditText>(R.id.activity_main_et_smart_line).text.toString())
                }
                true
            }
    }

    /**
     * Detaches every tab from the container and renumbers each tab's positionInTabs to its current
     * index, so the numbers stay correct after inserts and removals. With isPauseWebViews set,
     * every tab is paused as well. When no container is passed, the main web container is looked
     * up.
     */
    fun cleaningWebContainer(isPauseWebViews: Boolean, containerWeb: ViewGroup?) {
        @SuppressLint("CutPasteId") val container = containerWeb ?: findViewById<TwinklingRefreshLayout>(
            R.id.activity_main_trl_web_container
        )
        for (i in tabs.indices) {
            tabs[i].positionInTabs = i
            if (isPauseWebViews) {
                tabs[i].onPause()
                tabs[i].pauseTimers()
            }
            container.removeView(tabs[i])
        }
        // Clears any child views still left after each tab has been removed.
        container.removeAllViews()
    }

    /**
     * Redraws the whole screen for tab positionNext. All tabs are first detached and paused, then
     * only this one is attached and resumed if it shows a page. positionTab still holds the old
     * index until the swap at the end, so everything before that uses positionNext.
     */
    fun selectTab(positionNext: Int) {
        adapterFeedLinks?.notifyDataSetChanged()
        @SuppressLint("CutPasteId") val container = findViewById<TwinklingRefreshLayout>(
            R.id.activity_main_trl_web_container
        )
        cleaningWebContainer(true, container)
        // Page branch: hides the feed and QR button, attaches the WebView at full size and makes
        // it the pull-to-refresh target.
        if (tabs[positionNext].isVisibleWebView) {
            findViewById<View>(R.id.activity_main_iv_show_main_menu).visibility = View.VISIBLE
            findViewById<View>(R.id.activity_main_ib_qr_scan).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.layout_feed_nsv_root).visibility = View.GONE
            container?.visibility = View.VISIBLE
            container?.addView(
                tabs[positionNext], ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            container?.setTargetView(tabs[positionNext])
            tabs[positionNext].resumeTimers()
            tabs[positionNext].onResume()
            // The clear button acts as a stop button and is shown only while the page is still
            // loading.
            if (tabs[positionNext].progress != 100) findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                View.VISIBLE else findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                View.GONE
            // A tab left on its error page (the bare data URL) retries its failing address
            // automatically when the device is online again.
            if (UtilNetwork.isConnectedToINTERNET(this@ActivityMain) && tabs[positionNext].url != null && tabs[positionNext].url.equals(
                    "data:text/html;charset=utf-8;base64,", ignoreCase = true
                )
            ) tabs[positionNext].loadUrl(tabs[positionNext].failingUrl)
            // Where FORCE_DARK is supported, the night theme is passed to the WebView; otherwise
            // the night theme is approximated by drawing the container at half opacity.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) tabs[positionNext].setIsDarkMode(
                UtilDataPreferences.isNightTheme(this@ActivityMain)
            ) else {
                if (UtilDataPreferences.isNightTheme(this@ActivityMain)) container?.alpha = 0.5f else container.alpha =
                    1.0f
            }
        } else {
            // Feed branch: the menu icon appears only if the tab has a page to return to, through
            // a URL or forward history; the fullscreen icon reflects the preference.
            if (tabs[positionNext].url == null && !tabs[positionNext].canGoForward()) findViewById<View>(
                R.id.activity_main_iv_show_main_menu
            ).visibility = View.GONE else findViewById<View>(R.id.activity_main_iv_show_main_menu).visibility =
                View.VISIBLE
            if (UtilDataPreferences.isFullscreenMode(this)) findViewById<ImageButton>(
                R.id.activity_main_ib_change_fullscreen_mode
            ).setImageResource(R.drawable.ic_fullscreen_exit) else findViewById<ImageButton>(
                R.id.activity_main_ib_change_fullscreen_mode
            ).setImageResource(R.drawable.ic_fullscreen)
            findViewById<ImageButton>(R.id.activity_main_ib_qr_scan).visibility = View.VISIBLE
            findViewById<NestedScrollView>(R.id.layout_feed_nsv_root).visibility = View.VISIBLE
            container?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_main_ll_bottom_panel).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility = View.GONE
        }
        // The progress bar is set once from the tab's current progress.
        findViewById<ProgressBar>(R.id.activity_main_pb_main_progress).progress = tabs[positionNext].progress
        adapterTabs!!.notifyItemChanged(positionNext)
        // The old item is notified before positionTab moves, so both the previously selected and
        // the newly selected cards are rebound.
        if (positionTab != positionNext) {
            adapterTabs!!.notifyItemChanged(positionTab)
            positionTab = positionNext
        }
        // The hint shows the page address, or the default prompt when the address is empty;
        // openSearch copies a non-default hint into the input.
        findViewById<EditText>(R.id.activity_main_et_smart_line).hint = if (tabs[positionTab].publicURL.isEmpty()) {
            resources.getString(R.string.url_or_search_query)
        } else tabs[positionTab].publicURL
        // The tabs button shows the tab count.
        findViewById<Button>(R.id.activity_main_b_show_tabs).text = tabs.size.toString()
    }

    /**
     * Метод, добавляющий вкладку.
     */
    private fun addTab(isMayToGetFeedIfNoHistoryDuringBackPressed: Boolean) {
        // The new tab is inserted right after the current one. For example, with tabs [A, B, C]
        // and positionTab 1, the new tab goes to index 2 and C moves to 3; with positionTab -1 it
        // lands at 0. The old position is notified first so its card loses the selection.
        adapterTabs!!.notifyItemChanged(positionTab)
        positionTab++
        val webView = CustomWebView(this@ActivityMain, isMayToGetFeedIfNoHistoryDuringBackPressed)
        tabs.add(positionTab, webView)
        adapterTabs!!.notifyItemInserted(positionTab)
        // Rebinds the items from the insertion point on, because their indices have shifted.
        adapterTabs!!.notifyItemRangeChanged(positionTab, tabs.size)
        selectTab(positionTab)
        findViewById<Button>(R.id.activity_main_b_show_tabs).text = tabs.size.toString()
    }

    /**
     * Shared between closeTab's undo action and its Snackbar callback. Each closeTab with undo
     * resets it to false; UNDO sets it to true so that the dismissal does not destroy the restored
     * tab.
     */
    var isRestoredRemovedTab = false

    /**
     * Метод, закрывающий вкладку.
     *
     * @param position          int
     * @param isMayReturn boolean
     */
    fun closeTab(position: Int, isMayReturn: Boolean) {
        // positionTab moves back one when the removed tab lay before it, or when it now points
        // past the end. With [A, B, C]: closing index 2 while on 2 selects 1 (B); closing 0 while
        // on 2 gives 1, still C; closing the current index 1 keeps 1, now showing C. If no tabs
        // remain, a fresh tab is added and the tabs panel hidden.
        val tab = tabs[position]
        tabs.removeAt(position)
        adapterTabs!!.notifyItemRemoved(position)
        adapterTabs!!.notifyItemRangeChanged(position, tabs.size)
        if (position < positionTab || positionTab == tabs.size) positionTab--
        if (tabs.size == 0) {
            addTab(true)
            hideTabs(null)
        } else selectTab(positionTab)
        // The tab list is saved after every close, and again after an undo.
        UtilTabs.savedTabs(this@ActivityMain, tabs)
        // With undo allowed, the tab object is held by the Snackbar. UNDO puts it back at its old
        // index and moves positionTab up when that index is at or before it. Any other dismissal
        // stops, clears and destroys the WebView.
        if (isMayReturn) {
            isRestoredRemovedTab = false
            Snackbar.make(
                this@ActivityMain.findViewById(R.id.activity_main_fl_root), "Closed \"" + tab.publicTitle + "\"",
                Snackbar.LENGTH_LONG
            ).setAction("UNDO") {
                    // The restored tab is inserted at its old index and positionTab is shifted so
                    // the same tab stays selected.
                    tabs.add(position, tab)
                    if (position <= positionTab) positionTab++
                    isRestoredRemovedTab = true
                    adapterTabs!!.notifyItemInserted(position)
                    adapterTabs!!.notifyItemRangeChanged(position, tabs.size)
                    selectTab(positionTab)
                    UtilTabs.savedTabs(this@ActivityMain, tabs)
                }.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        // Dismissal through the action button, or after a restore, keeps the
                        // WebView; otherwise it is cleared, blanked, detached from its clients and
                        // destroyed.
                        if (event != DISMISS_EVENT_ACTION && !isRestoredRemovedTab) {
                            tab.stopLoading()
                            tab.clearHistory()
                            tab.clearCache(true)
                            tab.loadUrl("about:blank")
                            tab.webViewClient = null
                            tab.webChromeClient = null
                            tab.setDownloadListener(null)
                            tab.destroyDrawingCache()
                            tab.destroy()
                        }
                        super.onDismissed(transientBottomBar, event)
                    }
                }).setBackgroundTint(
                    UtilGraphic.getAttributeColor(this@ActivityMain, R.attr.colorPrimary)
                ).setTextColor(
                    UtilGraphic.getAttributeColor(this@ActivityMain, android.R.attr.textColorPrimary)
                ).setActionTextColor(Color.WHITE).show()
        }
        // Updates the tab counter on the tabs button.
        findViewById<Button>(R.id.activity_main_b_show_tabs).text = tabs.size.toString()
    }

    /**
     * Метод, загружающий URL, добавляющий вкладку.
     *
     * @param url         url
     * @param inNewTab boolean
     */
    fun loadURL(url: String?, inNewTab: Boolean, isGetNewTab: Boolean) {
        // With inNewTab, a tab is added after the current one with the feed fallback off, so back
        // with no history closes it when other tabs exist. If isGetNewTab is false, the previous
        // tab is reselected and a button shown for two seconds switches to the new tab
        // (positionTab + 1). Without inNewTab, the URL loads into the current tab and any feed
        // gives way to the page.
        if (inNewTab) {
            addTab(false)
            tabs[positionTab].loadUrl(url)
            tabs[positionTab].isVisibleWebView = true
            if (isGetNewTab) selectTab(positionTab) else {
                selectTab(positionTab - 1)
                showAdditionalFunction(R.drawable.ic_open_in_new, View.OnClickListener {
                    selectTab(positionTab + 1)
                })
            }
        } else {
            tabs[positionTab].loadUrl(url)
            tabs[positionTab].isVisibleWebView = true
            selectTab(positionTab)
        }
    }

    /**
     * Shows the floating action button with the given icon and action, then schedules it to hide
     * after 2000 ms. A call made while it is still visible changes nothing, so the first icon and
     * action stay. onClickListener must be non-null, since it is unwrapped with !!.
     */
    fun showAdditionalFunction(resIdDrawable: Int, onClickListener: View.OnClickListener?) {
        if (findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function) == null) return
        if (findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function).visibility != View.VISIBLE) {
            findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function).visibility =
                View.VISIBLE
            findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function).setImageResource(
                resIdDrawable
            )
            findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function).setOnClickListener(
                AdditionalFunctionClickListener(onClickListener!!)
            )
            Timer().schedule(AdditionalFunctionHideTask(this), 2000)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Handles results that return RESULT_OK by request code; a cancelled file chooser is
        // handled separately at the end.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                App.REQUEST_CODE_SCREEN_SOURCE_CODE -> {
                    // The current address is kept in failingUrl before the returned HTML is loaded
                    // with no base URL; failingUrl is what the desktop toggle and selectTab reload
                    // for a data page.
                    tabs[positionTab].failingUrl = tabs[positionTab].publicURL
                    tabs[positionTab].loadDataWithBaseURL(null, intent!!.getStringExtra("code"), "text/html", "UTF-8", null)
                }
                App.REQUEST_CODE_SCREEN_HISTORY_OR_BOOKMARKS -> {
                    // URL from bookmarks or history
                    loadURL(intent!!.getStringExtra("url"), false, false)
                }
                // The pending file callback is answered once and then cleared. From Lollipop on,
                // parseResult builds the URI array from the result; earlier versions pass the
                // single data URI. With no pending callback, nothing happens.
                App.REQUEST_CODE_SCREEN_FILE_MANAGER -> {
                    // File chooser result for upload
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (CustomWebView.uploadMessages == null) return
                        CustomWebView.uploadMessages?.onReceiveValue(
                            WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                        )
                        CustomWebView.uploadMessages = null
                    } else {
                        if (CustomWebView.uploadMessage == null) return
                        CustomWebView.uploadMessage?.onReceiveValue(intent?.data)
                        CustomWebView.uploadMessage = null
                    }
                }
                // After settings: cookies are cleared if they are now disabled, and JavaScript,
                // image loading and (Lollipop and later) third-party cookies are reapplied to
                // every open tab. The optional extras open an address in a new tab, refresh the
                // link grid, or refresh and reload the news.
                App.REQUEST_CODE_SCREEN_SETTINGS -> {
                    // Settings
                    if (!UtilDataPreferences.isCookies(this@ActivityMain)) UtilNetwork.clearCookies(this@ActivityMain)
                    for (i in tabs.indices) {
                        tabs[i].settings.javaScriptEnabled = UtilDataPreferences.isJavaScript(this@ActivityMain)
                        tabs[i].settings.loadsImagesAutomatically = UtilDataPreferences.isUploadImages(
                            this@ActivityMain
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance()
                            .setAcceptThirdPartyCookies(
                                tabs[i], UtilDataPreferences.isCookies(this@ActivityMain)
                            )
                    }
                    if (intent != null) {
                        if (intent.getStringExtra("url") != null) loadURL(
                            intent.getStringExtra("url"), true, true
                        )
                        if (intent.getBooleanExtra("changedFrequentlyVisitedSites", false)) adapterFeedLinks!!.notifyDataSetChanged()
                        if (intent.getBooleanExtra("changedNews", false)) {
                            adapterFeedNews!!.notifyDataSetChanged()
                            if (UtilDataPreferences.isNews(this@ActivityMain)) loadNews()
                        }
                    }
                }
                App.REQUEST_CODE_QR_SCAN -> {
                    // QR code scan
                    if (intent != null) {
                        // The extra key is the one the scanner library uses for its result.
                        val result = intent.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult")
                        if (result != null) {
                            if (UtilNetwork.isURL(result)) loadURL(
                                if (result.startsWith("http")) result else "http://$result", false, false
                            ) else AlertDialog.Builder(this@ActivityMain)
                                .setMessage(result)
                                .create().show()
                        }
                    }
                }
            }
        } else if (requestCode == App.REQUEST_CODE_SCREEN_FILE_MANAGER) {
            // File chooser cancelled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A cancelled chooser answers the pending callback with null, so the page's file
                // input is released without a file.
                if (CustomWebView.uploadMessages == null) return
                CustomWebView.uploadMessages?.onReceiveValue(null)
                CustomWebView.uploadMessages = null
            } else {
                if (CustomWebView.uploadMessage == null) return
                CustomWebView.uploadMessage?.onReceiveValue(null)
                CustomWebView.uploadMessage = null
            }
        }
    }

    public override fun onBackPressed() {
        // Back is handled in priority order: hide a fullscreen custom view, close the tabs panel,
        // close the search panel, navigate the page, and finally deal with a tab on its feed. A
        // tab on its feed is closed when others exist; otherwise the tabs are saved and the
        // activity finishes.
        if (CustomWebView.customViewCallback != null) tabs[positionTab].wcc.onHideCustomView() else if (findViewById<RelativeLayout>(
                R.id.layout_tabs_rl_root
            ).visibility == View.VISIBLE
        ) hideTabs(null) else if (isOpenedSearch()) closeSearch(null) else if (tabs[positionTab].isVisibleWebView) {
            // The address to check is url, then originalUrl when url is null, then the empty
            // string.
            val currentURL = if (tabs[positionTab].url == null && tabs[positionTab].originalUrl != null) tabs[positionTab].originalUrl else if (tabs[positionTab].url != null) tabs[positionTab].url else ""
            if (currentURL.equals("data:text/html;charset=utf-8;base64,", ignoreCase = true)) {
                // On the error data page, history steps back two entries at once instead of one.
                // Without enough history, the tab falls back to its feed if its flag allows it, is
                // closed if other tabs exist, or otherwise shows its feed.
                if (tabs[positionTab].canGoBackOrForward(-2)) tabs[positionTab].goBackOrForward(-2) else if (tabs[positionTab].isMayToGetFeedIfNoHistoryDuringBackPressed) {
                    tabs[positionTab].isVisibleWebView = false
                    selectTab(positionTab)
                } else if (tabs.size > 1) closeTab(positionTab, false) else {
                    tabs[positionTab].isVisibleWebView = false
                    selectTab(positionTab)
                }
            } else if (tabs[positionTab].canGoBack()) tabs[positionTab].goBack() else if (tabs[positionTab].isMayToGetFeedIfNoHistoryDuringBackPressed) {
                tabs[positionTab].isVisibleWebView = false
                selectTab(positionTab)
            } else if (tabs.size > 1) closeTab(positionTab, false) else {
                tabs[positionTab].isVisibleWebView = false
                selectTab(positionTab)
            }
        } else if (tabs.size > 1) closeTab(positionTab, false) else {
            UtilTabs.savedTabs(this@ActivityMain, tabs)
            finish()
        }
    }

    /**
     * Decides between an address and a search query with UtilNetwork.isURL. Both cases load into
     * the current tab, update search history, and close the search panel.
     */
    fun getSearchURL(textInput: String) {
        var textInput = textInput
        val history = UtilDataPreferences.historySearch(this@ActivityMain, null)
        if (UtilNetwork.isURL(textInput)) {
            if (!textInput.startsWith("http")) textInput = "http://$textInput"
            var counterOfSlash = 0
            for (char in textInput) if (char == '/') counterOfSlash++
            if (counterOfSlash == 2) textInput += "/"
            loadURL(textInput, false, false)
            // A case-insensitive match of the same address is removed before appending, so a
            // repeated entry moves to the end rather than appearing twice. Address entries have an
            // empty title.
            if (UtilDataPreferences.isSaveHistory(this@ActivityMain)) {
                for (i in history.indices) {
                    if (history[i].url.equals(textInput, ignoreCase = true)) {
                        history.removeAt(i)
                        break
                    }
                }
                history.add(ItemSite("", textInput))
            }
        } else {
            loadURL(
                UtilSearch.getCurrentSearchSystemItem(this@ActivityMain).makeSearchURL(textInput),
                false,
                false
            )
            // The same move-to-end rule is applied to queries, matched by title; query entries
            // have an empty URL.
            if (UtilDataPreferences.isSaveHistory(this@ActivityMain)) {
                for (i in history.indices) {
                    if (history[i].title.equals(textInput, ignoreCase = true)) {
                        history.removeAt(i)
                        break
                    }
                }
                history.add(ItemSite(textInput, ""))
            }
        }
        // The history is written back even when saving is off, in which case it is written
        // unchanged.
        UtilDataPreferences.historySearch(this@ActivityMain, history)
        closeSearch(null)
    }

    fun downloadFile(url: String, urlPage: String, contentLength: Long) {
        // The first candidate name is the URL's last path segment inside the download folder.
        val path = UtilDataPreferences.pathFolderForDownload(this@ActivityMain, null)
        var filename = path + "/" + downloadNameFromUrl(url)
        var file = File(filename)
        var i = 0
        while (file.exists()) {
            ++i
            // A URL without a path segment is named "null", as the first try above names it
            val name = downloadNameFromUrl(url).toString()
            // Collisions are resolved by inserting a counter before the last dot, trying 1, 2, …
            // until no file exists: "report.pdf" gives "report(1).pdf", then "report(2).pdf"; a
            // name without a dot, such as "data", gives "data(1)".
            filename = name.substring(
                0, if (name.lastIndexOf(".") != -1) name.lastIndexOf(".") else name.length
            ) + "(" + i + ")" + if (name.lastIndexOf(".") != -1) name.substring(
                name.lastIndexOf(".")
            ) else ""
            file = File(UtilDataPreferences.pathFolderForDownload(this@ActivityMain, null) + "/" + filename)
        }
        // дабы не затереть Notifications, проверяем на занятость идентификаторов
        var idNotification = 11
        // Notification ids start at 11 and step past every id already used by a stored download.
        // For example, with ids 11 and 12 in use, the new download gets 13.
        val idsInUse = UtilDataPreferences.downloads(this@ActivityMain, null).map { it.idNotification }
        while (idNotification in idsInUse) idNotification++
        val vRoot = layoutInflater.inflate(R.layout.dialog_content_download, null)
        // The confirmation dialog is placed at the bottom of the window when it has one.
        val dialog = AlertDialog.Builder(this)
            .setView(vRoot)
            .create()
        if (dialog.window != null) {
            val wlp = dialog.window!!.attributes
            wlp.gravity = Gravity.BOTTOM
            dialog.window!!.attributes = wlp
        }
        dialog.show()
        // The watcher is attached before the initial name is set, so that name is checked too. A
        // name that already exists in the download folder turns red and disables the confirm
        // button.
        vRoot.findViewById<EditText>(R.id.dialog_content_download_et).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (File(
                        UtilDataPreferences.pathFolderForDownload(this@ActivityMain, null) + "/" + s.toString()
                    ).exists()
                ) {
                    vRoot.findViewById<EditText>(R.id.dialog_content_download_et).setTextColor(Color.RED)
                    vRoot.findViewById<ImageButton>(R.id.dialog_content_download_ib).isEnabled = false
                } else {
                    vRoot.findViewById<EditText>(R.id.dialog_content_download_et).setTextColor(
                        UtilGraphic.getAttributeColor(this@ActivityMain, android.R.attr.textColorPrimary)
                    )
                    vRoot.findViewById<ImageButton>(R.id.dialog_content_download_ib).isEnabled = true
                }
            }
        })
        vRoot.findViewById<EditText>(R.id.dialog_content_download_et).setText(file.name)
        // Confirming stores a new in-process download under the final edited name. An unknown
        // length of 0 is stored as 1. The download service is started only if it is not already
        // running, as a foreground service from Android O on.
        vRoot.findViewById<ImageButton>(R.id.dialog_content_download_ib).setOnClickListener {
            dialog.dismiss()
            val downloadFile = File(
                UtilDataPreferences.pathFolderForDownload(this@ActivityMain, null) + "/" + vRoot.findViewById<EditText>(
                    R.id.dialog_content_download_et
                ).text.toString()
            )
            val downloads = UtilDataPreferences.downloads(this@ActivityMain, null)
            downloads.add(ItemDownload(ItemDownload.STATE_IN_PROCESS, url, urlPage, downloadFile.absolutePath, idNotification))
            downloads[downloads.size - 1].length = if (contentLength == 0L) 1L else contentLength
            UtilDataPreferences.downloads(this@ActivityMain, downloads)
            if (!ServiceDownloads.isWorking) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this@ActivityMain, ServiceDownloads::class.java))
                } else {
                    startService(Intent(this@ActivityMain, ServiceDownloads::class.java))
                }
            }
        }
    }

    /**
     * File(...).name keeps only the final name component of the segment; the result is null when
     * the URL has no path segment.
     */
    private fun downloadNameFromUrl(url: String): String? =
        Uri.parse(url).lastPathSegment?.let { File(it).name }

    private fun loadFrequentlyVisitedSites() {
        // Runs in the background only when the frequently-visited-sites preference is on. It first
        // stores five fixed popular sites and publishes them, then walks the database's frequent
        // sites followed by those popular sites, fetching a favicon for each host that has no
        // cached "favicon-<host>.png".
        object : AsyncTask<Void, Int, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                if (UtilDataPreferences.isFrequentlyVisitedSites(this@ActivityMain)) {
                    val popularSites = ArrayList<ItemSite>()
                    popularSites.add(ItemSite("VK", "https://m.vk.com/"))
                    popularSites.add(ItemSite("Twitter", "https://mobile.twitter.com/"))
                    popularSites.add(ItemSite("Facebook", "https://m.facebook.com/"))
                    popularSites.add(ItemSite("Instagram", "https://www.instagram.com/"))
                    popularSites.add(ItemSite("Y.Weather", "https://yandex.com/weather/"))
                    UtilDataPreferences.linksPopularSites(this@ActivityMain, popularSites)
                    // The stored popular sites are published to the grid before any network work
                    // starts.
                    publishProgress()
                    val listFrequentlyVisitedSites = ArrayList<ItemSite>()
                    val frequentlyVisitedSitesFromDataBase = UtilDataBase.getFrequentlyVisitedSites(this@ActivityMain)
                    for (itemSite in frequentlyVisitedSitesFromDataBase) listFrequentlyVisitedSites.add(
                        ItemSite(itemSite.title, itemSite.url)
                    )
                    listFrequentlyVisitedSites.addAll(
                        UtilDataPreferences.linksPopularSites(this@ActivityMain, null)
                    )
                    for (itemSite in listFrequentlyVisitedSites) {
                        // Cancellation is checked before each site and between reads.
                        if (isCancelled) return null
                        if (!File(cacheDir, "favicon-" + Uri.parse(itemSite.url).host + ".png").exists()) {
                            var faviconHref: String? = null
                            var connection: HttpURLConnection? = null
                            var outputStream: FileOutputStream? = null
                            var inputStream: BufferedInputStream? = null
                            try {
                                val elements = Jsoup.connect(itemSite.url).get().select("link")
                                // Every link whose rel is icon, shortcut icon or apple-touch-icon
                                // overwrites faviconHref, so the last match on the page wins.
                                for (linkElement in elements) if (linkElement.attr("rel")
                                        .equals("icon", ignoreCase = true) || linkElement.attr("rel")
                                        .equals("shortcut icon", ignoreCase = true) || linkElement.attr(
                                        "rel"
                                    ).equals("apple-touch-icon", ignoreCase = true)
                                ) faviconHref = linkElement.attr("href")
                                // Without a matching link, "favicon.ico" at the site's address is
                                // used, with a slash added only when the address lacks one.
                                if (faviconHref == null) faviconHref = itemSite.url + (if (itemSite.url.endsWith("/")) "" else "/") + "favicon.ico"
                                if (faviconHref.startsWith("/")) faviconHref = "http://" + Uri.parse(
                                    itemSite.url
                                ).host + faviconHref
                                // The icon is saved under the .png name in the cache directory
                                // whatever its real format; that name is also the existence check
                                // that skips hosts on later runs.
                                val fileFaviconOnWEB = File(
                                    cacheDir, "favicon-" + Uri.parse(itemSite.url).host + ".png"
                                )
                                connection = URL(faviconHref).openConnection() as HttpURLConnection
                                connection.connect()
                                outputStream = FileOutputStream(fileFaviconOnWEB)
                                inputStream = BufferedInputStream(connection.inputStream)
                                // Copies the response body to the file in 1024-byte chunks until
                                // the end of the stream or cancellation.
                                val buffer = ByteArray(1024)
                                var readCount: Int
                                while (!isCancelled) {
                                    readCount = inputStream.read(buffer)
                                    if (readCount == -1) break
                                    outputStream.write(buffer, 0, readCount)
                                }
                                outputStream.flush()
                                outputStream.close()
                                inputStream.close()
                                connection.disconnect()
                            } catch (ignored: Exception) {
                            } finally {
                                // Released on a failed connection or read too
                                runCatching { outputStream?.close() }
                                runCatching { inputStream?.close() }
                                connection?.disconnect()
                            }
                            // The grid is refreshed after each site whose icon address was found,
                            // even if the download then failed.
                            if (faviconHref != null) publishProgress()
                        }
                    }
                }
                return null
            }

            override fun onProgressUpdate(vararg values: Int?) {
                // Runs on the UI thread; the grid rebinds and picks up the newly cached icons.
                adapterFeedLinks?.notifyDataSetChanged()
            }
        }.execute()
    }

    private fun loadNews() {
        object : AsyncTask<Void, Int, Void>() {
            // The articles read in the background; the list shown takes them on the UI thread
            var loaded: ArrayList<ItemArticle>? = null

            override fun onPreExecute() {
                // The news spinner is shown before loading starts; onProgressUpdate hides it.
                findViewById<ProgressBar>(R.id.layout_feed_pb_loading_news).visibility = View.VISIBLE
                super.onPreExecute()
            }

            /**
             * Works only when news is enabled and the shared article list is still empty. New
             * headlines are fetched when the last refresh is more than 24·3600·1000 = 86,400,000
             * ms old or nothing is stored; otherwise the stored articles are reused. The final
             * publishProgress always runs, so the spinner is hidden even when nothing loads.
             */
            override fun doInBackground(vararg params: Void): Void? {
                // News
                if (UtilDataPreferences.isNews(this@ActivityMain) && AdapterRecyclerViewNews.articles.size == 0) {
                    if (System.currentTimeMillis() - UtilDataPreferences.timeLastRefreshNews(
                            this@ActivityMain, 0
                        ) > 24 * 3600 * 1000 || UtilDataPreferences.news(this@ActivityMain, null).size == 0
                    ) {
                        val articles = ArrayList<ItemArticle>()
                        // loaded points at the new list before the request, so whatever the fetch
                        // gathers, possibly nothing, becomes the shown list.
                        loaded = articles
                        var connection: HttpURLConnection? = null
                        var r: BufferedReader? = null
                        try {
                            // Up to 50 top headlines are requested for the country of the first
                            // configured locale (the single locale before Android N).
                            val url = URL(
                                "https://newsapi.org/v2/top-headlines?country=" + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales[0] else resources.configuration.locale).country + "&pageSize=50&apiKey=YOUR_NEWSAPI_KEY"
                            )
                            connection = url.openConnection() as HttpURLConnection
                            connection.requestMethod = "GET"
                            connection.connect()
                            r = BufferedReader(InputStreamReader(connection.inputStream))
                            val sb = StringBuilder()
                            while (!isCancelled) {
                                val line = r.readLine() ?: break
                                sb.append(line).append("\n")
                            }
                            r.close()
                            connection.disconnect()
                            // The response is parsed only after the whole body is read. Articles
                            // and the refresh time are stored only when status is "ok" and every
                            // field was read. A missing field or any other error is swallowed,
                            // leaving the articles added before it in the list.
                            val json = JSONTokener(sb.toString()).nextValue() as JSONObject
                            if (json.getString("status")
                                    .equals("ok", ignoreCase = true)
                            ) {
                                val countArticles = json.getJSONArray("articles").length()
                                for (i in 0 until countArticles) articles.add(
                                    ItemArticle(
                                        json.getJSONArray("articles").getJSONObject(i)
                                            .getJSONObject("source").getString("name"),
                                        json.getJSONArray("articles").getJSONObject(i).getString("publishedAt"),
                                        json.getJSONArray("articles").getJSONObject(i).getString("title"),
                                        json.getJSONArray("articles").getJSONObject(i).getString("description"),
                                        json.getJSONArray("articles").getJSONObject(i).getString("url"),
                                        json.getJSONArray("articles").getJSONObject(i).getString("urlToImage")
                                    )
                                )
                                UtilDataPreferences.news(this@ActivityMain, articles)
                                UtilDataPreferences.timeLastRefreshNews(this@ActivityMain, System.currentTimeMillis())
                            }
                        } catch (ignored: Exception) {
                        } finally {
                            // Released when the read fails too
                            runCatching { r?.close() }
                            connection?.disconnect()
                        }
                        // Images are downloaded only for articles that have no cached image. Each
                        // one is cached under the article title and set on the item, and the list
                        // refreshes after each image; a failed image is skipped.
                        for (itemArticle in articles) {
                            if (itemArticle.getImage(this@ActivityMain) == null) try {
                                val bitmap = URL(itemArticle.urlToImage).openConnection()
                                    .getInputStream().use { BitmapFactory.decodeStream(it) }
                                UtilGraphic.saveBitmapToCache(
                                    this@ActivityMain, itemArticle.title, bitmap
                                )
                                itemArticle.setImage(bitmap)
                                publishProgress()
                            } catch (e: Exception) {
                            }
                        }
                    } else {
                        // The stored articles are reused while they are fresh.
                        if (UtilDataPreferences.news(this@ActivityMain, null).size > 0) loaded =
                            UtilDataPreferences.news(
                                this@ActivityMain, null
                            )
                    }
                }
                publishProgress()
                return null
            }

            override fun onProgressUpdate(vararg values: Int?) {
                // The shared article list is replaced on the UI thread and only when something was
                // loaded; the spinner is hidden on every update.
                loaded?.let { AdapterRecyclerViewNews.articles = it }
                adapterFeedNews?.notifyDataSetChanged()
                findViewById<ProgressBar>(R.id.layout_feed_pb_loading_news).visibility = View.GONE
            }
        }.execute()
    }
}
