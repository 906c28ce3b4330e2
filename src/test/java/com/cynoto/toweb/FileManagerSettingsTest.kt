/*
 * Robolectric tests that drive the file manager and settings screens through their real widgets.
 * They also cover the settings round trip that starts from the main activity. Each test builds a
 * fresh activity with setup() and clicks views found by resource id. It then checks both what is
 * shown (row names, visibility, counters, switch states) and the side effects: files on disk,
 * stored preferences, started intents and activity results. Before each file-manager test, a Home
 * folder under external storage is rebuilt with a Docs subfolder and two small text files. Most
 * helpers find rows by their displayed filename, so those checks do not depend on list order.
 */
package com.cynoto.toweb

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cynoto.toweb.utils.UtilBlockAds
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerSettingsTest {
    /**
     * Root folder for the file-manager tests; reassigned by files() before every test.
     */
    private lateinit var home: File

    @Before
    fun files() {
        // Runs before every test, and the Home tree is written again each time, so deletions,
        // renames and new folders from one test do not carry into the next.
        forgetFileProviderRoots()
        home = File(Environment.getExternalStorageDirectory(), "Home").apply { mkdirs() }
        File(home, "Docs").mkdirs()
        // Docs is made non-empty with a 1500-byte file. a.txt holds 3 bytes and b.txt holds 4, and
        // the info-dialog check later depends on the 3-byte size of a.txt.
        File(home, "Docs/inner.txt").writeBytes(ByteArray(1500))
        File(home, "a.txt").writeText("aaa")
        File(home, "b.txt").writeText("bbbb")
    }

    /**
     * The default intent opens the manager at Home through the "path" extra; tests that need
     * another starting point pass their own intent.
     */
    private fun manager(intent: Intent = Intent(app, ActivityFileManager::class.java).putExtra("path", home.path)) =
        Robolectric.buildActivity(ActivityFileManager::class.java, intent).setup().get()
    private fun ActivityFileManager.list() = view<RecyclerView>(R.id.activity_file_manager_rv)
    /**
     * Walks every adapter position through row() and returns each row's filename text, in adapter
     * order.
     */
    private fun ActivityFileManager.names() = (0 until list().adapter!!.itemCount).map { list().row(it).findViewById<TextView>(R.id.item_file_tv_filename).text.toString() }
    /**
     * If the name is not shown, indexOf gives -1 and row() receives that index.
     */
    private fun ActivityFileManager.row(name: String) = list().row(names().indexOf(name))
    /**
     * Clicks each named row's checkbox in turn. Clicking a ticked row again unticks it, and the
     * tests below rely on this to take entries back out of a selection.
     */
    private fun ActivityFileManager.tick(vararg names: String) = names.forEach { row(it).findViewById<View>(R.id.item_file_ib_checkbox).performClick() }
    private fun ActivityFileManager.shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * Builds a GET_CONTENT picker at Home. A null type leaves the intent's MIME type unset, and
     * multiple becomes EXTRA_ALLOW_MULTIPLE.
     */
    private fun picker(type: String? = null, multiple: Boolean = false) = manager(Intent(app, ActivityFileManager::class.java)
        .setAction(Intent.ACTION_GET_CONTENT).setType(type).putExtra("path", home.path).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple))

    @Test
    fun opensAtTheLastFolderOrTheNearestExistingOneAndListsStoragesAtTheRoot() {
        // With no "path" extra, the manager falls back to the stored last path: Docs is stored
        // here, so only inner.txt is listed.
        UtilDataPreferences.lastPathForFM(app, File(home, "Docs").path)
        assertEquals(listOf("inner.txt"), manager(Intent(app, ActivityFileManager::class.java)).names())
        // A path that does not exist opens at its nearest existing ancestor: Home/no/such/dir
        // lands on Home.
        val fm = manager(Intent(app, ActivityFileManager::class.java).putExtra("path", File(home, "no/such/dir").path))
        assertEquals(setOf("Docs", "a.txt", "b.txt"), fm.names().toSet())
        // Two back presses go Home, then the external storage root, then the storages list. That
        // list has one entry named after the storage directory and hides the create-folder button.
        // A third back press finishes the activity.
        fm.onBackPressed()
        fm.onBackPressed()
        assertEquals(listOf(Environment.getExternalStorageDirectory().name), fm.names())
        assertFalse(fm.shown(R.id.activity_file_manager_ib_create_new_folder))
        fm.onBackPressed()
        assertTrue(fm.isFinishing)
    }

    @Test
    fun browseWithFoldersAndThePathBarAndOpenFiles() {
        val fm = manager()
        // Clicking a folder row opens that folder in place.
        fm.row("Docs").performClick()
        assertEquals(listOf("inner.txt"), fm.names())
        val path = fm.view<RecyclerView>(R.id.activity_file_manager_rv_path)
        // Each path-bar row is a TextView holding one segment prefixed with "/", so the last two
        // segments are /Home and /Docs.
        val parts = (0 until path.adapter!!.itemCount).map { (path.row(it) as TextView).text.toString() }
        assertEquals(listOf("/Home", "/Docs"), parts.takeLast(2))
        // Clicking the second-to-last segment (/Home) navigates back up, and that folder is then
        // stored as the last path.
        path.row(parts.size - 2).performClick()
        assertEquals(setOf("Docs", "a.txt", "b.txt"), fm.names().toSet())
        // lastPathForFM reads when given null and writes when given a path, as on the first line
        // of the previous test.
        assertEquals(home.path, UtilDataPreferences.lastPathForFM(app, null))

        // The expected view intent carries a content URI under the app's provider with the
        // external root and the file's relative path, plus the text/plain type. The click is then
        // checked by its action and type.
        otherAppHandles(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.cynoto.toweb.provider/external/Home/a.txt"), "text/plain"))
        fm.row("a.txt").performClick()
        val opened = shadowOf(fm).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("text/plain", opened.type)
    }

    @Test
    fun newFoldersAreNumberedAndRenamedOnlyToFreeNames() {
        val fm = manager()
        // The first click creates "New Folder". A second click while that row is still open
        // creates nothing, so "New Folder 2" appears only after the first row is cancelled.
        fm.view<View>(R.id.activity_file_manager_ib_create_new_folder).performClick()
        assertTrue(File(home, "New Folder").isDirectory)
        fm.view<View>(R.id.activity_file_manager_ib_create_new_folder).performClick()
        assertFalse(File(home, "New Folder 2").exists())
        // This row is found by its index in home.listFiles(), so it assumes the adapter lists
        // entries in the same order as listFiles().
        fm.list().row(home.listFiles()!!.indexOfFirst { it.name == "New Folder" }).findViewById<View>(R.id.item_file_ib_cancel).performClick()
        fm.view<View>(R.id.activity_file_manager_ib_create_new_folder).performClick()
        assertTrue(File(home, "New Folder 2").isDirectory)
        val editing = fm.list().row(home.listFiles()!!.indexOfFirst { it.name == "New Folder 2" })
        // A newly created folder row opens directly in edit mode with its tools panel visible.
        assertEquals(View.VISIBLE, editing.findViewById<View>(R.id.item_file_ll_tools_panel).visibility)
        val name = editing.findViewById<EditText>(R.id.item_file_et_filename)
        val ok = editing.findViewById<View>(R.id.item_file_ib_ok)
        // OK is disabled for a name that already exists (a.txt) and for an empty name. It is
        // enabled only for a free name such as Music, which the click then applies on disk.
        name.setText("a.txt")
        assertFalse(ok.isEnabled)
        name.setText("")
        assertFalse(ok.isEnabled)
        name.setText("Music")
        assertTrue(ok.isEnabled)
        ok.performClick()
        assertTrue(File(home, "Music").isDirectory)
    }

    @Test
    fun longPressGivesInfoWithSizeAndPathAndShare() {
        val fm = manager()
        // Long-pressing a file shows its buttons panel. A long press on a folder (Docs, below)
        // leaves that panel GONE.
        fm.row("a.txt").performLongClick()
        val panel = fm.list().row(fm.list().adapter!!.let { home.listFiles()!!.indexOfFirst { it.name == "a.txt" } })
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.item_file_ll_buttons).visibility)
        panel.findViewById<View>(R.id.item_file_ib_info).performClick()
        val info = latestDialog() as AlertDialog
        // The message, with spaces removed and lowercased, must start with 3, the byte size of
        // a.txt.
        assertEquals("3b", info.findViewById<TextView>(android.R.id.message)!!.text.toString().replace(" ", "").lowercase().let { if (it.startsWith("3")) "3b" else it })
        // Clicking the first info line copies the file's absolute path to the clipboard.
        info.findViewById<View>(R.id.dialog_content_info_tv_1)!!.performClick()
        assertEquals(File(home, "a.txt").absolutePath, (fm.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())

        fm.row("Docs").performLongClick()
        assertEquals(View.GONE, fm.list().row(home.listFiles()!!.indexOfFirst { it.name == "Docs" }).findViewById<View>(R.id.item_file_ll_buttons).visibility)

        otherAppHandles(Intent(Intent.ACTION_CHOOSER))
        // The Docs row is cancelled before b.txt is long-pressed, so only one row is in its panel
        // state when share is clicked.
        fm.list().row(home.listFiles()!!.indexOfFirst { it.name == "Docs" }).findViewById<View>(R.id.item_file_ib_cancel).performClick()
        fm.row("b.txt").performLongClick()
        fm.list().row(home.listFiles()!!.indexOfFirst { it.name == "b.txt" }).findViewById<View>(R.id.item_file_ib_share).performClick()
        val shared = shadowOf(fm).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        // Share starts a chooser that wraps a send intent. Its EXTRA_STREAM is b.txt's content
        // URI, and it must carry the read-URI grant flag.
        val send = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.cynoto.toweb.provider/external/Home/b.txt"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun tickSelectAllAndDeleteAfterTheDialog() {
        val fm = manager()
        fm.tick("a.txt")
        assertTrue(fm.shown(R.id.activity_file_manager_ll_edit_panel))
        // The counter reads ticked/total: one of three entries gives "1/3", and select-all gives
        // "3/3".
        assertEquals("1/3", fm.view<TextView>(R.id.activity_file_manager_tv_selection_counter).text.toString())
        fm.view<View>(R.id.activity_file_manager_ib_select_all).performClick()
        assertEquals("3/3", fm.view<TextView>(R.id.activity_file_manager_tv_selection_counter).text.toString())
        // After select-all, ticking Docs and b.txt again unticks them, so only a.txt is left for
        // deletion.
        fm.tick("Docs", "b.txt")
        fm.view<View>(R.id.activity_file_manager_ib_delete).performClick()
        // Cancelling the confirmation deletes nothing. Only the dialog's delete button removes
        // files, after which the edit panel hides and the list shows what remains.
        latestDialog()!!.cancel()
        assertEquals(3, home.listFiles()!!.size)
        fm.view<View>(R.id.activity_file_manager_ib_delete).performClick()
        latestDialog()!!.findViewById<View>(R.id.dialog_content_delete_ib).performClick()
        assertEquals(setOf("Docs", "b.txt"), home.listFiles()!!.map { it.name }.toSet())
        assertFalse(fm.shown(R.id.activity_file_manager_ll_edit_panel))
        assertEquals(setOf("Docs", "b.txt"), fm.names().toSet())
    }

    @Test
    fun pickerSendButtonsFollowTheTicksAndReturnTheirResults() {
        // With the directory MIME type, the send-folder button is shown at once. Clicking it
        // returns RESULT_OK with the current folder as a file URI.
        val folderPicker = picker(type = "vnd.android.document/directory")
        assertTrue(folderPicker.shown(R.id.activity_file_manager_ib_send_folder))
        folderPicker.view<View>(R.id.activity_file_manager_ib_send_folder).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(folderPicker).resultCode)
        assertEquals(Uri.fromFile(home), shadowOf(folderPicker).resultIntent.data)

        val single = picker()
        assertFalse(single.shown(R.id.activity_file_manager_ib_send_files))
        // In single mode, send-files is shown only when exactly one entry is ticked. a.txt alone
        // shows it; a.txt+b.txt hides it; a.txt+Docs also hides it. Unticking Docs leaves a.txt,
        // which is returned in the result's data.
        single.tick("a.txt")
        assertTrue(single.shown(R.id.activity_file_manager_ib_send_files))
        single.tick("b.txt")
        assertFalse(single.shown(R.id.activity_file_manager_ib_send_files))
        single.tick("b.txt", "Docs")
        assertFalse(single.shown(R.id.activity_file_manager_ib_send_files))
        single.tick("Docs")
        single.view<View>(R.id.activity_file_manager_ib_send_files).performClick()
        assertEquals(Uri.fromFile(File(home, "a.txt")), shadowOf(single).resultIntent.data)

        val multiple = picker(multiple = true)
        // With EXTRA_ALLOW_MULTIPLE, two ticked files keep send-files visible and come back as
        // ClipData items instead of the data URI.
        multiple.tick("a.txt", "b.txt")
        assertTrue(multiple.shown(R.id.activity_file_manager_ib_send_files))
        multiple.view<View>(R.id.activity_file_manager_ib_send_files).performClick()
        val clip = shadowOf(multiple).resultIntent.clipData!!
        assertEquals(setOf(Uri.fromFile(File(home, "a.txt")), Uri.fromFile(File(home, "b.txt"))), (0 until clip.itemCount).map { clip.getItemAt(it).uri }.toSet())

        val cancelled = picker()
        // cancel(null) finishes the picker with RESULT_CANCELED.
        cancelled.cancel(null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun aRenamedRowShowsAndOpensTheNewName() {
        val fm = manager()
        // The position is captured before renaming. After OK, the same row must show c.txt and
        // open c.txt's URI, so the row's underlying file changes as well as its label.
        val at = fm.names().indexOf("a.txt")
        fm.list().row(at).performLongClick()
        fm.list().row(at).findViewById<EditText>(R.id.item_file_et_filename).setText("c.txt")
        fm.list().row(at).findViewById<View>(R.id.item_file_ib_ok).performClick()
        assertEquals("c.txt", fm.list().row(at).findViewById<TextView>(R.id.item_file_tv_filename).text.toString())
        otherAppHandles(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.cynoto.toweb.provider/external/Home/c.txt"), "text/plain"))
        fm.list().row(at).performClick()
        assertEquals(Uri.parse("content://com.cynoto.toweb.provider/external/Home/c.txt"), shadowOf(fm).nextStartedActivity.data)
    }

    @Test
    fun theStoragesListHidesSendFolder() {
        val folderPicker = picker(type = "vnd.android.document/directory")
        // Even in folder-picking mode, the storages list reached by two back presses hides the
        // send-folder button.
        folderPicker.onBackPressed()
        folderPicker.onBackPressed()
        assertEquals(listOf(Environment.getExternalStorageDirectory().name), folderPicker.names())
        assertFalse(folderPicker.shown(R.id.activity_file_manager_ib_send_folder))
    }

    /**
     * Builds ActivitySettings with no extras; ActivityMain's result handling is exercised
     * separately below.
     */
    private fun settings() = Robolectric.buildActivity(ActivitySettings::class.java).setup().get()
    private fun ActivitySettings.switch(id: Int) = view<SwitchCompat>(id)

    @Test
    fun switchesShowAndFlipTheirSettings() {
        // JavaScript is forced on and one blocked ad is counted, so the block-ads label below can
        // be checked against a count of 1.
        UtilDataPreferences.isJavaScript(app, true)
        UtilBlockAds.plusBlockedAd(app)
        val screen = settings()
        val switches = mapOf<Int, () -> Boolean>(
            R.id.activity_settings_sc_upload_images to { UtilDataPreferences.isUploadImages(app) },
            R.id.activity_settings_sc_javascript to { UtilDataPreferences.isJavaScript(app) },
            R.id.activity_settings_sc_cookies to { UtilDataPreferences.isCookies(app) },
            R.id.activity_settings_sc_save_history to { UtilDataPreferences.isSaveHistory(app) },
            R.id.activity_settings_sc_to_block_ads to { UtilBlockAds.isEnabled(app) },
            R.id.activity_settings_sc_frequently_visited_sites to { UtilDataPreferences.isFrequentlyVisitedSites(app) },
            R.id.activity_settings_sc_news to { UtilDataPreferences.isNews(app) })
        // For each switch, the shown state must match the stored value. One click must invert both
        // the stored value and the switch itself.
        for ((id, stored) in switches) {
            val before = stored()
            assertEquals(before, screen.switch(id).isChecked)
            screen.switch(id).performClick()
            assertEquals(!before, stored())
            assertEquals(!before, screen.switch(id).isChecked)
        }
        // The block-ads switch text carries the blocked-ad total on a second line.
        assertEquals("Block ads\nTotal ads blocked: 1", screen.switch(R.id.activity_settings_sc_to_block_ads).text.toString())
        assertTrue(screen.view<TextView>(R.id.activity_settings_tv_about_browser).text.startsWith("ToWeb 1.0\n"))
    }

    @Test
    fun searchEngineChooserStoresThePickAndUnknownIdsFallBack() {
        val screen = settings()
        // chooseSearchSystem(null) opens a dialog whose only RecyclerView lists 6 engines. Row 0
        // is drawn at full alpha, and row 2 (DuckDuckGo) at half alpha.
        screen.chooseSearchSystem(null)
        val list = (latestDialog() as AlertDialog).window!!.decorView.recyclerViews().single()
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals(1f, list.row(0).alpha)
        assertEquals(0.5f, list.row(2).alpha)
        assertEquals("DuckDuckGo", list.row(2).findViewById<TextView>(R.id.item_link_tv_title).text.toString())
        list.row(2).performClick()
        // Clicking row 2 stores engine id 3 and swaps the settings icon to the DuckDuckGo favicon.
        assertEquals(3, UtilSearch.currentSearchSystemId(app, -1))
        assertEquals(R.drawable.favicon_search_duckduckgo, shadowOf(screen.view<ImageView>(R.id.activity_settings_ImageView_SEARCH_SYSTEM).background).createdFromResId)
        // makeSearchURL joins query words with +: "a b" becomes q=a+b.
        assertEquals("https://duckduckgo.com/?q=a+b", UtilSearch.getCurrentSearchSystemItem(app).makeSearchURL("a b"))
        // An id with no matching engine (42) falls back to Yandex when the current engine is read.
        UtilSearch.currentSearchSystemId(app, 42)
        assertEquals("Yandex", UtilSearch.getCurrentSearchSystemItem(app).name)
    }

    /**
     * Walks the view tree depth-first and collects every RecyclerView. It does not look inside a
     * RecyclerView's own children.
     */
    private fun View.recyclerViews(): List<RecyclerView> = when (this) {
        is RecyclerView -> listOf(this)
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).recyclerViews() }
        else -> emptyList()
    }

    @Test
    fun changedSettingsAreReportedAndAppliedToEveryTab() {
        val main = launchMain().get()
        // The settings FAB is reached after long-pressing the tabs button. It starts
        // ActivitySettings for result with request code 4.
        main.tabsButtonLongClick()
        main.view<View>(R.id.activity_main_fab_open_settings).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(4, started.requestCode)
        val screen = Robolectric.buildActivity(ActivitySettings::class.java, started.intent).setup().get()
        screen.switch(R.id.activity_settings_sc_javascript).performClick()
        screen.switch(R.id.activity_settings_sc_upload_images).performClick()
        screen.switch(R.id.activity_settings_sc_cookies).performClick()
        screen.switch(R.id.activity_settings_sc_news).performClick()
        screen.switch(R.id.activity_settings_sc_frequently_visited_sites).performClick()
        // Back returns a result whose extras flag the news and frequently-visited-sites changes,
        // because both switches were flipped.
        screen.onBackPressed()
        val result = shadowOf(screen).resultIntent
        assertTrue(result.getBooleanExtra("changedNews", false))
        assertTrue(result.getBooleanExtra("changedFrequentlyVisitedSites", false))
        // A cookie is set before the result is delivered. After delivery it is gone, third-party
        // cookies are refused in every tab, and images no longer load automatically.
        CookieManager.getInstance().setCookie("https://example.com", "a=b")
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, result)
        for (tab in ActivityMain.tabs) {
            assertEquals(UtilDataPreferences.isJavaScript(app), tab.settings.javaScriptEnabled)
            assertFalse(tab.settings.loadsImagesAutomatically)
            assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(tab))
        }
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        // After delivery, the news feed adapter holds one item and the frequently-visited links
        // adapter is empty.
        assertEquals(1, ActivityMain.adapterFeedNews!!.itemCount)
        assertEquals(0, ActivityMain.adapterFeedLinks!!.itemCount)

        val unchanged = settings()
        // Backing out of a settings screen where nothing changed yields RESULT_CANCELED.
        unchanged.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).resultCode)
    }

    @Test
    fun privacyPolicyOpensInANewTab() {
        val main = launchMain().get()
        main.view<View>(R.id.activity_main_fab_open_settings).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(ActivitySettings::class.java, started).setup().get()
        // The privacy-policy result, once handed to ActivityMain, opens the policy page in a
        // second tab.
        screen.getPrivacyPolicy(null)
        shadowOf(main).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(2, ActivityMain.tabs.size)
        assertEquals("https://appmaker.example/storage/privacy_policy_xobrowser.html", currentTab().url)
    }

    @Test
    fun sourceCodeIsFormattedAndBackLeavesTheTabAlone() {
        val main = launchMain().get()
        main.loadURL("https://example.com/", false, false)
        (currentTab().shadow().getJavascriptInterface("JSI") as com.cynoto.toweb.custom.CustomWebView.JSInterface).showHTML("<p>hi")
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(ActivitySourceCode::class.java, started).setup().get()
        assertEquals("<html>\n <head></head>\n <body>\n  <p>hi</p>\n </body>\n</html>", screen.view<EditText>(R.id.activity_source_code_et).text.toString())
        // Backing out of the source screen without loading leaves the tab's URL unchanged and
        // loads no data into it.
        screen.onBackPressed()
        shadowOf(main).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals("https://example.com/", currentTab().url)
        assertNull(currentTab().shadow().lastLoadDataWithBaseURL)
    }

    /**
     * Long-presses the tabs button; the settings round-trip test does this before opening
     * settings.
     */
    private fun ActivityMain.tabsButtonLongClick() = view<View>(R.id.activity_main_b_show_tabs).performLongClick()
}
