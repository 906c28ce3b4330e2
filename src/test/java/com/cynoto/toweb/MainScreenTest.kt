/*
 * Robolectric tests that drive the main browser screen: the smart line (address and search input),
 * its history suggestions, the tabs panel, the back-button chain, page tools, fullscreen, QR
 * scanning and intents from other apps. Each test starts the activity with launchMain and acts on
 * views by id. It then checks the current tab's URL and settings, ActivityMain's tabs list and
 * positionTab, saved history and bookmark files, dialogs, toasts and started intents. Because tabs
 * and positionTab are read from ActivityMain itself rather than an instance, a later launchMain in
 * the same test sees the tabs the earlier one left or restored. History entries are compared as
 * "title|url" strings: a search query has an empty url and a loaded address has an empty title.
 */
package com.cynoto.toweb

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.blikoon.qrcodescanner.QrCodeActivity
import com.cynoto.toweb.adapters.AdapterRecyclerViewHistoryInputSearchQueriesAndUrl
import com.cynoto.toweb.custom.CustomWebView
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilNetwork
import com.cynoto.toweb.utils.UtilStorage
import com.google.android.material.snackbar.Snackbar
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun ActivityMain.smartLine() = view<EditText>(R.id.activity_main_et_smart_line)
    /**
     * Types the text, fires IME_ACTION_GO as the keyboard's Go key would, then runs idle() so
     * posted work finishes before the test asserts.
     */
    private fun ActivityMain.enter(text: String) {
        smartLine().setText(text)
        smartLine().onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
    }
    private fun ActivityMain.searchOpen() = view<View>(R.id.activity_main_fl_search_panel).visibility == View.VISIBLE
    private fun ActivityMain.tabsButton() = view<Button>(R.id.activity_main_b_show_tabs)
    private fun ActivityMain.tabsOpen() = view<View>(R.id.layout_tabs_rl_root).visibility == View.VISIBLE
    private fun ActivityMain.openTabs() = tabsButton().performClick().also { idle() }
    /**
     * Reads saved history by calling historySearch with null, and formats each entry as title|url.
     */
    private fun history() = UtilDataPreferences.historySearch(app, null).map { it.title + "|" + it.url }
    /**
     * Resolves the ImageView's current drawable to the resource id it was created from, so icons
     * can be compared with R.drawable ids.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun firstLaunchShowsPolicyAndSeedsBookmarkAndHistoryOnce() {
        val main = launchMain().get()
        // First launch shows the policy dialog. Its positive button loads the policy in the
        // current tab, and one bookmark file and one history entry are seeded.
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://browser-app.example/storage/privacy_policy.html", currentTab().url)
        assertEquals(1, UtilStorage.getDirInPrivateMode(main, "BOOKMARKS").listFiles()!!.size)
        assertEquals(listOf("swipe to remove|https://play.google.com/store/apps/details?id=com.cynoto.toweb"), history())

        // A second launch shows no new dialog (the latest is still the first one) and seeds
        // nothing more: still one bookmark and one history entry.
        launchMain()
        assertSame(dialog, latestDialog())
        assertEquals(1, UtilStorage.getDirInPrivateMode(main, "BOOKMARKS").listFiles()!!.size)
        assertEquals(1, history().size)
    }

    @Test
    fun smartLineLoadsUrlsAndSearchesAndKeepsHistory() {
        val main = launchMain().get()
        main.smartLine().setText("example.com")
        assertTrue(main.searchOpen())
        main.smartLine().onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
        assertEquals("http://example.com/", currentTab().url)
        assertFalse(main.searchOpen())

        // Text that is not a URL becomes a Google search with spaces encoded as +.
        main.enter("kotlin coroutines")
        assertEquals("https://www.google.com/search?client=XPBrowser&q=kotlin+coroutines", currentTab().url)
        main.enter("example.com")
        // Entering example.com again does not add a duplicate entry; it moves to the end, after
        // the query. History stays at three entries, and "not saved" is not added once saving is
        // off.
        assertEquals(listOf("|http://example.com/", "kotlin coroutines|"), history().drop(1).let { listOf(it[1], it[0]) })
        assertEquals("|http://example.com/", history().last())

        UtilDataPreferences.isSaveHistory(main, false)
        main.enter("not saved")
        assertEquals(3, history().size)
    }

    @Test
    fun urlRulesAndFixUps() {
        // isURL accepts a dotted single token and a schemed URL even with a space in its path. It
        // rejects dotted text containing spaces and a single word with no dot.
        assertTrue(UtilNetwork.isURL("example.com"))
        assertTrue(UtilNetwork.isURL("https://example.com/a b"))
        assertFalse(UtilNetwork.isURL("two words.com"))
        assertFalse(UtilNetwork.isURL("word"))
        val main = launchMain().get()
        main.enter("https://example.com/path")
        assertEquals("https://example.com/path", currentTab().url)
        main.enter("example.org/page")
        assertEquals("http://example.org/page", currentTab().url)
    }

    @Test
    fun enterOnEmptyLineActsAsBackAndClearButtonClearsOrStops() {
        val main = launchMain().get()
        main.smartLine().setText("abc")
        assertTrue(main.searchOpen())
        // With text present, the clear button empties the line. Go on the empty line then closes
        // the search panel, as back would.
        main.view<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).performClick()
        assertEquals("", main.smartLine().text.toString())
        main.smartLine().onEditorAction(EditorInfo.IME_ACTION_GO)
        assertFalse(main.searchOpen())

        currentTab().isVisibleWebView = true
        main.selectTab(0)
        // With the web view visible, the same button hides it and shows the feed.
        main.view<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).performClick()
        assertFalse(currentTab().isVisibleWebView)
        assertEquals(View.VISIBLE, main.view<View>(R.id.layout_feed_nsv_root).visibility)
    }

    @Test
    fun suggestionsFilterNewestFirstAndRunAndSwipeAway() {
        // Three entries are written, one with only a title, one with only a URL, and "java". With
        // no filter the adapter shows 4 rows; "KOT" matches 2, case-insensitively, by title or
        // URL.
        UtilDataPreferences.historySearch(app, arrayListOf(ItemSite("Kotlin", ""), ItemSite("", "http://kotlinlang.org/"), ItemSite("java", "")))
        val main = launchMain().get()
        val rv = main.view<RecyclerView>(R.id.activity_main_rv_history_input_search_queries_and_url)
        val adapter = rv.adapter as AdapterRecyclerViewHistoryInputSearchQueriesAndUrl
        assertEquals(4, adapter.itemCount)
        main.smartLine().setText("KOT")
        assertEquals(2, adapter.itemCount)
        // The kotlinlang URL entry, written after the Kotlin title, is row 0, so the newest match
        // is listed first; clicking it loads that URL.
        rv.row(0).performClick()
        idle()
        assertEquals("http://kotlinlang.org/", currentTab().url)

        main.smartLine().setText("java")
        // Dismissing the only "java" match removes it from the adapter and from saved history.
        adapter.onItemDismiss(rv.getChildViewHolder(rv.row(0)), 0)
        assertEquals(0, adapter.itemCount)
        assertFalse(history().contains("java|"))
    }

    @Test
    fun tabsAddSelectCloseUndoSwipeAndMove() {
        val main = launchMain().get()
        // The tabs button shows the tab count. The panel FAB adds a tab, and a long press on the
        // button adds another and selects it, giving positionTab 2 of 3 tabs.
        assertEquals("1", main.tabsButton().text.toString())
        main.openTabs()
        assertTrue(main.tabsOpen())
        main.view<View>(R.id.layout_tabs_fab_add_tab).performClick()
        assertEquals("2", main.tabsButton().text.toString())
        main.tabsButton().performLongClick()
        assertEquals(3, ActivityMain.tabs.size)
        assertEquals(2, ActivityMain.positionTab)

        val first = ActivityMain.tabs[0]
        main.openTabs()
        val rv = main.view<RecyclerView>(R.id.layout_tabs_rv_tabs)
        // Clicking a tab row selects that tab and closes the panel.
        rv.row(0).performClick()
        assertEquals(0, ActivityMain.positionTab)
        assertFalse(main.tabsOpen())

        main.openTabs()
        // Closing row 0 removes that tab. The snackbar's undo puts the same WebView object back at
        // index 0.
        rv.row(0).findViewById<View>(R.id.item_tab_ib_close).performClick()
        idle()
        assertEquals(2, ActivityMain.tabs.size)
        val snackbarAction = main.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        snackbarAction.performClick()
        idle()
        assertSame(first, ActivityMain.tabs[0])
        assertEquals(3, ActivityMain.tabs.size)

        (rv.adapter as com.cynoto.toweb.adapters.AdapterRecyclerViewTabs).onItemDismiss(rv.row(1).let { rv.getChildViewHolder(it) }, 1)
        assertEquals(2, ActivityMain.tabs.size)
    }

    @Test
    fun undoKeepsTheSelectedTab() {
        val main = launchMain().get()
        main.tabsButton().performLongClick()
        val selected = currentTab()
        main.openTabs()
        // With two tabs and tab 1 selected, closing tab 0 and then undoing must leave the same
        // WebView selected even though indexes shift.
        main.view<RecyclerView>(R.id.layout_tabs_rv_tabs).row(0).findViewById<View>(R.id.item_tab_ib_close).performClick()
        idle()
        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle()
        assertEquals(2, ActivityMain.tabs.size)
        assertSame(selected, currentTab())
    }

    @Test
    fun selectedTabFollowsCloseAndMove() {
        val main = launchMain().get()
        main.tabsButton().performLongClick()
        main.tabsButton().performLongClick()
        main.tabsButton().performLongClick()
        val adapter = main.view<RecyclerView>(R.id.layout_tabs_rv_tabs).adapter as com.cynoto.toweb.adapters.AdapterRecyclerViewTabs
        val selected = currentTab()
        // Worked trace with 4 tabs, the selected one at 3. Moving 3 to 0 puts it at 0. Moving 1 to
        // 3 leaves it at 0. Moving 3 to 0 pushes it to 1. Closing tab 0 shifts it back to 0, and
        // closing tab 2, after it, changes nothing.
        adapter.onItemMove(3, 0)
        assertSame(selected, ActivityMain.tabs[0])
        assertEquals(0, ActivityMain.positionTab)
        adapter.onItemMove(1, 3)
        assertEquals(0, ActivityMain.positionTab)
        adapter.onItemMove(3, 0)
        assertEquals(1, ActivityMain.positionTab)
        main.closeTab(0, false)
        assertEquals(0, ActivityMain.positionTab)
        assertSame(selected, currentTab())
        main.closeTab(2, false)
        assertSame(selected, currentTab())
        // Closing tab 1 and then the selected tab 0 still leaves one tab, but a different one from
        // the selected tab.
        main.closeTab(1, false)
        main.closeTab(0, false)
        assertEquals(1, ActivityMain.tabs.size)
        assertNotEquals(selected, currentTab())
    }

    @Test
    fun openTabsAreRestoredOnlyWithHistorySaving() {
        val main = launchMain().get()
        main.loadURL("https://example.com/a", false, false)
        // The second call opens b in another tab, and pageFinished records it. With history saving
        // on, a relaunch restores both URLs in order.
        main.loadURL("https://example.com/b", true, true)
        currentTab().pageFinished("https://example.com/b")
        launchMain()
        assertEquals(listOf("https://example.com/a", "https://example.com/b"), ActivityMain.tabs.map { it.url })

        // With saving off, the next launch restores nothing and opens a single tab with a null
        // URL.
        UtilDataPreferences.isSaveHistory(app, false)
        launchMain().get().closeTab(1, false)
        launchMain()
        assertEquals(1, ActivityMain.tabs.size)
        assertNull(currentTab().url)
    }

    @Test
    fun backChainGoesThroughEachLayer() {
        val main = launchMain().get()
        main.loadURL("https://example.com/1", false, false)
        currentTab().visit("https://example.com/1")
        currentTab().visit("https://example.com/2")
        var hidden = false
        // Back steps through layers one per press: hiding a custom view (calling and clearing its
        // callback), then the tabs panel, then the search panel, then the page's history. It then
        // hides the web view, closes a tab opened by loadURL with true, true, and finally finishes
        // the activity.
        CustomWebView.customViewCallback = WebChromeClient.CustomViewCallback { hidden = true }
        main.onBackPressed()
        assertTrue(hidden)
        assertNull(CustomWebView.customViewCallback)

        main.openTabs()
        main.onBackPressed()
        assertFalse(main.tabsOpen())
        main.smartLine().setText("x")
        main.onBackPressed()
        assertFalse(main.searchOpen())
        main.onBackPressed()
        assertEquals("https://example.com/1", currentTab().url)
        main.onBackPressed()
        assertFalse(currentTab().isVisibleWebView)

        main.loadURL("https://example.com/new", true, true)
        main.onBackPressed()
        assertEquals(1, ActivityMain.tabs.size)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun tabsPanelNavigationAndMainMenuAndPullToRefresh() {
        val main = launchMain().get()
        main.loadURL("https://example.com/1", false, false)
        currentTab().visit("https://example.com/1")
        currentTab().visit("https://example.com/2")
        main.openTabs()
        // The panel's back and forward buttons move through the current tab's history, and refresh
        // reloads once.
        main.view<View>(R.id.layout_tabs_ib_to_back).performClick()
        assertEquals("https://example.com/1", currentTab().url)
        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_to_forward).performClick()
        assertEquals("https://example.com/2", currentTab().url)
        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_refresh).performClick()
        assertEquals(1, currentTab().shadow().reloadInvocations)

        // The menu icon hides the web view and shows the feed. Forward brings the web view back,
        // and two menu clicks return it to visible.
        main.view<View>(R.id.activity_main_iv_show_main_menu).performClick()
        assertFalse(currentTab().isVisibleWebView)
        assertEquals(View.VISIBLE, main.view<View>(R.id.layout_feed_nsv_root).visibility)
        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_to_forward).performClick()
        assertTrue(currentTab().isVisibleWebView)
        main.view<View>(R.id.activity_main_iv_show_main_menu).performClick()
        main.view<View>(R.id.activity_main_iv_show_main_menu).performClick()
        assertTrue(currentTab().isVisibleWebView)

        val refresh = main.view<TwinklingRefreshLayout>(R.id.activity_main_trl_web_container)
        val t = SystemClock.uptimeMillis()
        // A downward drag from y=10 to y=320 on the refresh layout triggers pull-to-refresh, which
        // adds a second reload to the one from the refresh button.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 300f, 0))
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 100f, 320f, 0))
        assertEquals(2, currentTab().shadow().reloadInvocations)
    }

    @Test
    fun pageToolsInTheTabsPanel() {
        val main = launchMain().get()
        main.loadURL("https://example.com/page", false, false)
        main.openTabs()
        val star = main.view<ImageButton>(R.id.layout_tabs_ib_bookmark)
        // An unbookmarked URL shows the hollow star. Clicking it opens ActivityBookmarks for
        // result with request code 2 and the URL in EXTRA_TEXT.
        assertEquals(R.drawable.ic_star_border, star.resId())
        star.performClick()
        var started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityBookmarks::class.java.name, started.intent.component!!.className)
        assertEquals("https://example.com/page", started.intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(2, started.requestCode)

        val dir = UtilStorage.getDirInPrivateMode(main, "BOOKMARKS")
        // Writing a bookmark JSON file with the same URL switches the star to filled, and a click
        // then starts an ACTION_SEND intent instead.
        UtilStorage.writeTextToFile(File(dir, "1"), "{\"title\":\"p\",\"url\":\"https://example.com/page\"}")
        main.openTabs()
        assertEquals(R.drawable.ic_star, star.resId())
        star.performClick()
        assertEquals(Intent.ACTION_SEND, shadowOf(main).nextStartedActivityForResult.intent.action)

        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_change_theme).performClick()
        assertTrue(UtilDataPreferences.isNightTheme(main))

        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_screenshot).performClick()
        // A screenshot is saved as a non-empty PNG under ToWeb/Screenshots. Replacing that folder
        // with a plain file makes the next save fail, and the toast text starts with
        // FileNotFoundException.
        val shots = File(Environment.getExternalStorageDirectory(), "ToWeb/Screenshots").listFiles()!!
        assertEquals(1, shots.size)
        assertTrue(shots[0].name.endsWith(".png") && shots[0].length() > 0)
        shots[0].parentFile!!.deleteRecursively()
        shots[0].parentFile!!.writeText("not a folder")
        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_screenshot).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"))

        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_share).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://example.com/page"))

        main.openTabs()
        val version = main.view<ImageButton>(R.id.layout_tabs_ib_change_version)
        // The computer icon marks mobile mode. Clicking it turns on overview mode with a Windows
        // NT user agent and swaps to the phone icon. Clicking again restores the user agent ending
        // ToWeb/1.0.
        assertEquals(R.drawable.ic_computer, version.resId())
        version.performClick()
        assertTrue(currentTab().settings.loadWithOverviewMode)
        assertTrue(currentTab().settings.userAgentString.contains("Windows NT"))
        main.openTabs()
        assertEquals(R.drawable.ic_phone_android, version.resId())
        version.performClick()
        assertFalse(currentTab().settings.loadWithOverviewMode)
        assertTrue(currentTab().settings.userAgentString.endsWith("ToWeb/1.0"))

        // Find-in-page and print each close the tabs panel when clicked.
        for (tool in listOf(R.id.layout_tabs_ib_find_in_page, R.id.layout_tabs_ib_print)) {
            main.openTabs()
            main.view<View>(tool).performClick()
            assertFalse(main.tabsOpen())
        }

        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_translate).performClick()
        // Translate loads the page through Google Translate with the whole page URL form-encoded
        // as u. Here :, /, ?, =, & and + become %3A, %2F, %3F, %3D, %26 and %2B.
        assertTrue(currentTab().url!!.startsWith("https://translate.google.com/translate?sl=auto&tl="))
        assertTrue(currentTab().url!!.endsWith("&u=https%3A%2F%2Fexample.com%2Fpage"))
        main.loadURL("https://example.com/p?a=1&b=c+d", false, false)
        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_translate).performClick()
        assertTrue(currentTab().url!!.endsWith("&u=https%3A%2F%2Fexample.com%2Fp%3Fa%3D1%26b%3Dc%2Bd"))
        // A URL with a bare % is shown unchanged as the smart line's hint.
        main.loadURL("https://example.com/50%off", false, false)
        assertEquals("https://example.com/50%off", main.view<EditText>(R.id.activity_main_et_smart_line).hint.toString())
    }

    @Test
    fun viewSourceEditsComeBackIntoTheTab() {
        val main = launchMain().get()
        main.loadURL("https://example.com/page", false, false)
        main.openTabs()
        main.view<View>(R.id.layout_tabs_ib_code).performClick()
        // The code tool injects a javascript: URL calling window.JSI.showHTML. The test calls the
        // JSI interface directly to deliver the HTML.
        assertTrue(currentTab().shadow().lastLoadedUrl.startsWith("javascript:window.JSI.showHTML"))
        currentTab().loadUrl("https://example.com/page")
        (currentTab().shadow().getJavascriptInterface("JSI") as CustomWebView.JSInterface).showHTML("<html><body>hi</body></html>")
        val started = shadowOf(main).nextStartedActivityForResult
        // showHTML starts ActivitySourceCode for result with request code 1. load(null) finishes
        // it with the edited HTML as its result.
        assertEquals(1, started.requestCode)
        val source = org.robolectric.Robolectric.buildActivity(ActivitySourceCode::class.java, started.intent).setup().get()
        val editor = source.view<EditText>(R.id.activity_source_code_et)
        assertTrue(editor.text.contains("hi"))
        editor.setText("<html><body>edited</body></html>")
        source.load(null)
        assertTrue(source.isFinishing)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(source).resultIntent)
        // The edited HTML is loaded into the tab with loadDataWithBaseURL, and failingUrl stays
        // the original page URL.
        assertEquals("<html><body>edited</body></html>", currentTab().shadow().lastLoadDataWithBaseURL.data)
        assertEquals("https://example.com/page", currentTab().failingUrl)
    }

    @Test
    fun fullscreenButtonFlipsTheSettingAndItsIcon() {
        val main = launchMain().get()
        val button = main.view<ImageButton>(R.id.activity_main_ib_change_fullscreen_mode)
        // The button flips the stored preference, the fullscreen system UI flag and its icon.
        // Turning it off leaves only LAYOUT_STABLE, and ActivitySettings also opens fullscreen
        // while the preference is set.
        button.performClick()
        assertTrue(UtilDataPreferences.isFullscreenMode(main))
        assertTrue(main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, main.window.decorView.systemUiVisibility)
        assertEquals(R.drawable.ic_fullscreen, shadowOf(button.drawable).createdFromResId)
        UtilDataPreferences.isFullscreenMode(main, true)
        val settings = org.robolectric.Robolectric.buildActivity(ActivitySettings::class.java).setup().get()
        assertTrue(settings.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    }

    @Test
    fun qrScanAsksForTheCameraThenLoadsOrShowsTheResult() {
        val main = launchMain().get()
        // Without camera permission, the first click only requests it. After the grant, the click
        // starts QrCodeActivity for result with request code 5.
        main.view<View>(R.id.activity_main_ib_qr_scan).performClick()
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.view<View>(R.id.activity_main_ib_qr_scan).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(QrCodeActivity::class.java.name, started.intent.component!!.className)
        assertEquals(5, started.requestCode)

        val result = Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", "example.com/qr")
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertEquals("http://example.com/qr", currentTab().url)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", "plain text"))
        assertTrue(latestDialog()!!.isShowing)
        assertEquals("plain text", shadowOf(latestDialog() as android.app.Dialog).let { (latestDialog()!!.findViewById<android.widget.TextView>(android.R.id.message)).text.toString() })
    }

    @Test
    fun intentsFromOtherApps() {
        // A VIEW intent at launch loads in the single tab. A PICK intent opens a second tab.
        // WEB_SEARCH runs the query as a Google search, and ASSIST opens the search panel.
        val main = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/view"))).get()
        assertEquals(1, ActivityMain.tabs.size)
        assertEquals("https://example.com/view", currentTab().url)
        main.onNewIntent(Intent(Intent.ACTION_PICK, Uri.parse("https://example.com/pick")))
        assertEquals(2, ActivityMain.tabs.size)
        assertEquals("https://example.com/pick", currentTab().url)
        main.onNewIntent(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "a b"))
        assertEquals("https://www.google.com/search?client=XPBrowser&q=a+b", currentTab().url)
        main.onNewIntent(Intent(Intent.ACTION_ASSIST))
        assertTrue(main.searchOpen())
    }
}
