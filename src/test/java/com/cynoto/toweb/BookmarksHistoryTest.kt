/*
 * Robolectric tests for the bookmarks and history screens, run against real files in the app's
 * private BOOKMARKS folder and real preferences. A bookmark is a file holding an ItemBookmark's
 * JSON, and a folder is a plain directory. The helpers write such files and find rows by their
 * visible label. Each test drives clicks, long clicks, swipes and dialogs, then checks both the
 * stored data and the list.
 */
package com.cynoto.toweb

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cynoto.toweb.items.ItemBookmark
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookmarksHistoryTest {
    /**
     * A getter, so each use asks UtilStorage again and creates the folder if it is missing.
     */
    private val root get() = UtilStorage.getDirInPrivateMode(app, "BOOKMARKS").apply { mkdirs() }
    /**
     * The file name is independent of the title; for example, file 3 holds the bookmark titled
     * Three.
     */
    private fun bookmark(dir: File, name: String, title: String, url: String) =
        File(dir, name).also { UtilStorage.writeTextToFile(it, ItemBookmark().apply { this.title = title; this.url = url }.toJSON()) }
    private fun read(file: File) = ItemBookmark(UtilStorage.readTextFromFile(file))
    private fun ActivityBookmarks.list() = view<RecyclerView>(R.id.activity_bookmarks_rv)
    /**
     * A folder row is labelled by its file name and a bookmark row by its title, whichever view
     * the row has, in adapter order.
     */
    private fun ActivityBookmarks.names() = (0 until list().adapter!!.itemCount).map {
        list().row(it).let { row -> (row.findViewById<TextView>(R.id.item_file_tv_filename) ?: row.findViewById(R.id.item_site_tv_title)).text.toString() }
    }
    /**
     * Takes the first row whose label matches.
     */
    private fun ActivityBookmarks.row(name: String) = list().row(names().indexOf(name))
    /**
     * Calls the adapter's swipe handler directly with the row's view holder, without simulating a
     * gesture.
     */
    private fun ActivityBookmarks.swipe(position: Int) =
        (list().adapter as ActivityBookmarks.Adapter).onItemDismiss(list().getChildViewHolder(list().row(position)), position)
    /**
     * Defaults to a plain launch. Some tests pass the intent the main screen started instead.
     */
    private fun openBookmarks(intent: Intent = Intent(app, ActivityBookmarks::class.java)) =
        Robolectric.buildActivity(ActivityBookmarks::class.java, intent).setup().get()

    @Test
    fun browseFoldersWithThePathBarAndBack() {
        val work = File(root, "Work").apply { mkdirs() }
        bookmark(work, "1", "One", "https://one.example/")
        bookmark(work, "2", "Two", "https://two.example/")
        bookmark(root, "3", "Three", "https://three.example/")
        val screen = openBookmarks()
        // Folders are expected before bookmarks, since Work comes before Three.
        assertEquals(listOf("Work", "Three"), screen.names())
        // The folder row's info shows 2 for the two bookmarks inside Work.
        assertEquals("2", screen.list().row(0).findViewById<TextView>(R.id.item_file_tv_info).text.toString())
        screen.list().row(0).performClick()
        // Compared as a set because the order of One and Two isn't fixed by the test.
        assertEquals(setOf("One", "Two"), screen.names().toSet())
        val path = screen.view<RecyclerView>(R.id.activity_bookmarks_rv_path)
        // The path bar starts with the root segment BOOKMARKS and adds one segment for each opened
        // folder.
        assertEquals(listOf("BOOKMARKS", "Work"), (0..1).map { (path.row(it) as TextView).text.toString() })
        path.row(0).performClick()
        assertEquals(listOf("Work", "Three"), screen.names())
        screen.list().row(0).performClick()
        // Back inside a folder returns to its parent without finishing; only back at the root
        // finishes the screen.
        screen.onBackPressed()
        assertEquals(listOf("Work", "Three"), screen.names())
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun addTheBookmarkOfThePageFromTheBrowserThenItOpensForEditing() {
        val main = launchMain().get()
        // This page is what the tabs panel's bookmark button hands on. The bookmarks screen is
        // then built from the intent that button started.
        main.loadURL("https://example.com/page", false, false)
        main.view<View>(R.id.activity_main_b_show_tabs).performClick()
        main.view<View>(R.id.layout_tabs_ib_bookmark).performClick()
        val screen = openBookmarks(shadowOf(main).nextStartedActivityForResult.intent)
        val fab = screen.view<View>(R.id.activity_bookmarks_fab_create_bookmark)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        val saved = root.listFiles()!!.map { read(it) }.single { it.url == "https://example.com/page" }
        assertEquals("https://example.com/page", saved.title)
        // Exactly one of the first two rows has its edit panel open, so the new bookmark opens for
        // editing at once.
        assertEquals(1, (0..1).count { screen.list().row(it).findViewById<View>(R.id.item_site_ll_edit_panel)?.visibility == View.VISIBLE })

        // Opened with only EXTRA_TEXT and no title; the saved title is then expected to contain at
        // least one digit.
        val untitled = openBookmarks(Intent(app, ActivityBookmarks::class.java).putExtra(Intent.EXTRA_TEXT, "https://example.com/2"))
        untitled.view<View>(R.id.activity_bookmarks_fab_create_bookmark).performClick()
        assertTrue(root.listFiles()!!.map { read(it) }.single { it.url == "https://example.com/2" }.title.matches(Regex(".*\\d.*")))
    }

    @Test
    fun newFoldersAreNumberedAndRenamedOnlyToFreeNames() {
        bookmark(root, "b", "B", "https://b.example/")
        val screen = openBookmarks()
        val create = screen.view<View>(R.id.activity_bookmarks_ib_create_new_folder)
        // The first new folder is New Folder, opened in rename mode with its tools panel shown.
        // Cancel leaves the name unchanged.
        create.performClick()
        assertTrue(File(root, "New Folder").isDirectory)
        val row = screen.list().row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.item_file_ll_tools_panel).visibility)
        row.findViewById<View>(R.id.item_file_ib_cancel).performClick()
        // The next one is numbered New Folder 2 because the plain name is taken.
        create.performClick()
        assertTrue(File(root, "New Folder 2").isDirectory)
        val edit = screen.list().row(1)
        val name = edit.findViewById<EditText>(R.id.item_file_et_filename)
        val ok = edit.findViewById<View>(R.id.item_file_ib_ok)
        // An existing folder name, the existing file name b (not its title B) and an empty name
        // each keep OK disabled; a free name enables it.
        name.setText("New Folder")
        assertFalse(ok.isEnabled)
        name.setText("b")
        assertFalse(ok.isEnabled)
        name.setText("")
        assertFalse(ok.isEnabled)
        name.setText("Music")
        assertTrue(ok.isEnabled)
        // Confirming renames the directory on disk, so the old name is gone.
        ok.performClick()
        assertTrue(File(root, "Music").isDirectory)
        assertFalse(File(root, "New Folder 2").exists())
    }

    @Test
    fun editABookmarkUnlessItsUrlIsAnothers() {
        bookmark(root, "a", "A", "https://a.example/")
        val b = bookmark(root, "b", "B", "https://b.example/")
        val screen = openBookmarks()
        // A long click on a bookmark row opens its edit panel.
        screen.row("B").performLongClick()
        // Reads each URL field's private mListeners list by reflection and takes the largest
        // watcher count among the rows.
        fun watchers() = (0 until screen.list().childCount).maxOf {
            ReflectionHelpers.getField<List<*>?>(screen.list().getChildAt(it).findViewById<EditText>(R.id.item_site_et_url), "mListeners")?.size ?: 0
        }
        // After three rebinds each URL field still has one watcher, so binding doesn't add another
        // watcher each time.
        repeat(3) { screen.list().adapter!!.notifyDataSetChanged(); screen.list().row(0) }
        assertEquals(1, watchers())
        val row = screen.list().row((0..1).single { screen.list().row(it).findViewById<View>(R.id.item_site_ll_edit_panel).visibility == View.VISIBLE })
        val url = row.findViewById<EditText>(R.id.item_site_et_url)
        // Another bookmark's URL disables OK, while this bookmark's own URL keeps it enabled.
        url.setText("https://a.example/")
        assertFalse(row.findViewById<View>(R.id.item_site_ib_ok).isEnabled)
        url.setText("https://b.example/")
        assertTrue(row.findViewById<View>(R.id.item_site_ib_ok).isEnabled)
        url.setText("https://c.example/")
        row.findViewById<EditText>(R.id.item_site_et_title).setText("C")
        row.findViewById<View>(R.id.item_site_ib_ok).performClick()
        // Saving writes the new title and URL into the same file b and closes the edit panel.
        assertEquals(listOf("C", "https://c.example/"), read(b).let { listOf(it.title, it.url) })
        assertEquals(View.GONE, screen.row("C").findViewById<View>(R.id.item_site_ll_edit_panel).visibility)
    }

    @Test
    fun cutAndPasteABookmarkAndAFolderAcrossFolders() {
        val work = File(root, "Work").apply { mkdirs() }
        File(root, "Old").mkdirs()
        bookmark(root, "a", "A", "https://a.example/")
        val screen = openBookmarks()
        val paste = screen.view<View>(R.id.activity_bookmarks_ib_paste)
        // A is at index 2, after the folders Old and Work; cut is on its edit panel.
        screen.row("A").performLongClick()
        screen.list().row(2).findViewById<View>(R.id.item_site_ib_cut).performClick()
        // The paste button shows while something is cut and hides again once pasted.
        assertEquals(View.VISIBLE, paste.visibility)
        screen.row("Work").performClick()
        paste.performClick()
        // Pasting inside Work moves the file, still named a, out of the root.
        assertTrue(File(work, "a").exists())
        assertFalse(File(root, "a").exists())
        assertEquals(View.GONE, paste.visibility)

        // Back at the root, the folder Old is cut through the first item of its long-click popup
        // menu.
        screen.onBackPressed()
        screen.row("Old").performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's shadow lets the test call the menu listener directly with the first item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        assertEquals(View.VISIBLE, paste.visibility)
        screen.row("Work").performClick()
        paste.performClick()
        assertTrue(File(work, "Old").isDirectory)
        assertFalse(File(root, "Old").exists())

        // Now inside Work, Old is cut again, and cancelling A's edit panel afterwards is expected
        // to leave paste hidden.
        screen.row("Old").performLongClick()
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().menu.getItem(0))
        screen.row("A").performLongClick()
        screen.list().row(1).findViewById<View>(R.id.item_site_ib_cancel).performClick()
        assertEquals(View.GONE, paste.visibility)
    }

    @Test
    fun swipeDeletesAfterTheDialogAndCancelKeeps() {
        val work = File(root, "Work").apply { mkdirs() }
        bookmark(work, "1", "One", "https://one.example/")
        bookmark(root, "a", "A", "https://a.example/")
        val screen = openBookmarks()
        assertEquals(listOf("Work", "A"), screen.names())
        // Swiping asks first; cancelling the dialog keeps both the file and the row.
        screen.swipe(1)
        latestDialog()!!.cancel()
        idle()
        assertTrue(File(root, "a").exists())
        assertEquals(2, screen.list().adapter!!.itemCount)
        screen.swipe(1)
        assertTrue(latestDialog()!!.findViewById<TextView>(R.id.dialog_content_delete_tv).text.startsWith("A"))
        latestDialog()!!.findViewById<View>(R.id.dialog_content_delete_ib).performClick()
        idle()
        assertFalse(File(root, "a").exists())
        // A folder with contents is removed too: confirming the swipe on Work deletes the
        // directory with its bookmark and leaves the list empty.
        screen.swipe(0)
        latestDialog()!!.findViewById<View>(R.id.dialog_content_delete_ib).performClick()
        idle()
        assertFalse(work.exists())
        assertEquals(0, screen.list().adapter!!.itemCount)
    }

    @Test
    fun openingABookmarkLoadsItInTheBrowser() {
        bookmark(root, "a", "A", "https://a.example/")
        val main = launchMain().get()
        main.view<View>(R.id.activity_main_fab_open_screen_bookmarks).performClick()
        // The bookmarks screen is built from the intent the main screen started, and its result is
        // fed back to the main screen by hand below.
        val started = shadowOf(main).nextStartedActivityForResult
        val screen = openBookmarks(started.intent)
        screen.list().row(screen.names().indexOf("A")).performClick()
        assertTrue(screen.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Tapping a bookmark finishes the screen with a result that makes the current tab load
        // that bookmark's URL.
        assertEquals("https://a.example/", currentTab().url)
    }

    /**
     * Opens history from the main screen's button and builds the screen from the intent actually
     * started. It returns that intent so results can be fed back; the request code is expected to
     * be 2.
     */
    private fun openHistory(main: ActivityMain): Pair<ActivityHistory, Intent> {
        main.view<View>(R.id.activity_main_fab_open_history).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        return Robolectric.buildActivity(ActivityHistory::class.java, started.intent).setup().get() to started.intent
    }

    @Test
    fun historyListsRefreshesOpensAndSwipes() {
        val main = launchMain().get()
        // Stored addresses are percent-encoded. The list decodes %20 in the first to a space but
        // shows the second, with a plus and a bare percent sign, unchanged.
        UtilDataPreferences.historySites(app, arrayListOf(ItemSite("Example", "https://example.com/a%20b"), ItemSite("Other", "https://other.example/a+b%")))
        // A cached favicon for the first host makes its icon visible; the second host has none, so
        // its icon is invisible.
        File(main.cacheDir, "favicon-example.com.png").writeBytes(ByteArray(1))
        val (history, intent) = openHistory(main)
        val list = history.view<RecyclerView>(R.id.activity_history_rv)
        assertEquals("Example", list.row(0).findViewById<TextView>(R.id.item_site_tv_title).text.toString())
        assertEquals("https://example.com/a b", list.row(0).findViewById<TextView>(R.id.item_site_tv_url).text.toString())
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.item_site_iv_favicon).visibility)
        assertEquals(View.INVISIBLE, list.row(1).findViewById<View>(R.id.item_site_iv_favicon).visibility)
        assertEquals("https://other.example/a+b%", list.row(1).findViewById<TextView>(R.id.item_site_tv_url).text.toString())

        val gone = Robolectric.buildActivity(ActivityHistory::class.java).setup().destroy().get()
        UtilDataPreferences.historySites(app, arrayListOf(ItemSite("New", "https://new.example/"), ItemSite("Example", "https://example.com/a%20b"), ItemSite("Other", "https://other.example/a+b%")))
        // After the wait and idle, the live screen is expected to list all three sites, while the
        // screen destroyed before the change still holds two.
        Thread.sleep(1200)
        idle()
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(2, gone.view<RecyclerView>(R.id.activity_history_rv).adapter!!.itemCount)

        (list.adapter as ActivityHistory.AdapterHistory).onItemDismiss(list.getChildViewHolder(list.row(0)), 0)
        // The swipe on row 0 removed New from stored history.
        assertEquals(listOf("Example", "Other"), UtilDataPreferences.historySites(app, null).map { it.title })
        // Tapping the second row returns its address, and the main screen loads it exactly as
        // stored.
        list.row(1).performClick()
        shadowOf(main).receiveResult(intent, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        assertEquals("https://other.example/a+b%", currentTab().url)
    }

    /**
     * Lays out the dialog's list at a fixed size so its rows exist as child views.
     */
    private fun AlertDialog.laidOut() = apply {
        listView.layOut(1080, 4000)
    }

    @Test
    fun clearDialogCountsRemembersTicksAndClearsOnlyThem() {
        val main = launchMain().get()
        UtilDataPreferences.historySites(app, arrayListOf(ItemSite("A", "https://a.example/")))
        // One download, one history site and a 2 KB cache file give the counted labels non-zero
        // values.
        UtilDataPreferences.downloads(app, arrayListOf(ItemDownload(4, "https://a.example/f", "p", File(main.filesDir, "f").absolutePath, 11)))
        File(main.cacheDir, "junk").writeBytes(ByteArray(2048))
        val history = openHistory(main).first
        history.view<View>(R.id.activity_history_ib_clear).performClick()
        var dialog = (latestDialog() as AlertDialog).laidOut()
        // Five options in order: downloads, history, cookies, form data and cache. Only the first
        // two and the last carry counts or sizes.
        val items = (0 until 5).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals("Downloads (1)", items[0])
        assertEquals("History (1 sites, 1 search queries)", items[1])
        assertEquals(listOf("Cookies", "Form data"), items.subList(2, 4))
        assertTrue(items[4].startsWith("Cache (") && !items[4].startsWith("Cache (0"))
        // Ticks only Cache. getChildAt can return null, so a fresh View is passed in that case.
        dialog.listView.performItemClick(dialog.listView.getChildAt(4) ?: View(history), 4, 4)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Only the cache was cleared: downloads and history keep their one entry each, and the
        // screen finishes after clearing.
        assertFalse(File(main.cacheDir, "junk").exists())
        assertEquals(1, UtilDataPreferences.downloads(app, null).size)
        assertEquals(1, UtilDataPreferences.historySites(app, null).size)
        assertTrue(history.isFinishing)

        // Reopening shows the ticks kept from last time: Cache ticked, History not.
        val again = openHistory(main).first
        again.view<View>(R.id.activity_history_ib_clear).performClick()
        dialog = (latestDialog() as AlertDialog).laidOut()
        assertTrue(dialog.listView.isItemChecked(4))
        assertFalse(dialog.listView.isItemChecked(1))
        android.webkit.CookieManager.getInstance().setCookie("https://a.example", "k=v")
        File(main.cacheDir, "junk").writeBytes(ByteArray(2048))
        // Each click toggles, so Cache is unticked and downloads, history and cookies are ticked.
        // The fresh junk file survives while the others are cleared.
        for (option in listOf(4, 0, 1, 2)) dialog.listView.performItemClick(dialog.listView.getChildAt(option) ?: View(again), option, option.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(File(main.cacheDir, "junk").exists())
        assertEquals(null, android.webkit.CookieManager.getInstance().getCookie("https://a.example"))
        assertEquals(0, UtilDataPreferences.downloads(app, null).size)
        assertEquals(0, UtilDataPreferences.historySites(app, null).size)
        // Clearing history also empties the search query list that the History label counts.
        assertEquals(0, UtilDataPreferences.historySearch(app, null).size)
        // Ticks are stored as booleans keyed 0 to 4 in the CLEAR OPTIONS preferences; this run
        // leaves the first three true.
        assertEquals(listOf(true, true, true, false, false), (0 until 5).map { app.getSharedPreferences("CLEAR OPTIONS", Context.MODE_PRIVATE).getBoolean("$it", false) })
    }
}
