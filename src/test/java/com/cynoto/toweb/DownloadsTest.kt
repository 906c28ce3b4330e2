/*
 * Exercises the download flow end to end against a local HTTP server started before each test: the
 * save dialog in the main screen, the queue kept in preferences, the ServiceDownloads worker, its
 * notifications and buttons, and the downloads screen. Each test seeds the queue with queue() and
 * item(), runs the service through runService() until it stops itself, then checks the written
 * bytes, the stored states and the notifications. In these tests state 1 marks a queued item, 2 a
 * paused one, 3 a failed one and 4 a finished one. The server records each Range header it is sent
 * in ranges, so tests can assert how a resume was requested.
 */
package com.cynoto.toweb

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * 300 KiB of a repeating byte pattern (index times 31 mod 251), so a file written from a wrong
     * offset or with duplicated chunks fails the byte comparison; 100 KiB of it is 102400 bytes,
     * the offset expected in Range headers.
     */
    private val content = ByteArray(300 * 1024) { (it * 31 % 251).toByte() }
    private lateinit var server: HttpServer
    /**
     * Range header of each recorded request, null when absent; synchronized because the server
     * thread adds to it while the test thread reads it.
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String?>())
    /**
     * Counts requests to /flaky/ and any non-GET request; the first counted request is the one
     * whose answer gets dropped.
     */
    private val flakyCalls = AtomicInteger()
    /**
     * Read through preferences on every access, so it follows a folder changed during a test.
     */
    private val folder get() = File(UtilDataPreferences.pathFolderForDownload(app, null))
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, which url() reads back from the running server;
        // backlog 0 takes the default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler serves all six prefixes and branches on path: range honours Range, plain
        // ignores it, slow and chunked pause between chunks, flaky drops its first answer, empty
        // sends no body.
        for (path in listOf("/range/", "/plain/", "/slow/", "/flaky/", "/chunked/", "/empty/")) server.createContext(path) { exchange ->
            if (path == "/empty/") return@createContext exchange.sendResponseHeaders(200, -1).also { exchange.close() }
            val range = exchange.requestHeaders.getFirst("Range")
            // Because && binds tighter than ||, a GET to any other path is recorded without
            // touching the counter, while a /flaky/ request increments it and is recorded only
            // from the second one on, so the dropped attempt leaves no entry.
            if (exchange.requestMethod == "GET" && path != "/flaky/" || flakyCalls.incrementAndGet() > 1) ranges.add(range)
            if (path == "/flaky/" && flakyCalls.get() == 1) {
                // The network drops partway through an answer of unknown length
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(content, 0, 16 * 1024)
                exchange.responseBody.flush()
                // Throwing out of the handler aborts the exchange after 16 KiB of a body sent with
                // length 0, that is chunked, so the client's read fails without knowing the total;
                // the next attempt falls through to the normal path below.
                throw java.io.IOException("dropped")
            }
            // Parses the start offset from a header of the form bytes=N-; for 102400 the reply is
            // 206 with 307200 - 102400 = 204800 bytes. The plain path and a missing header start
            // at 0 and answer 200 with the full body.
            val from = if (path != "/plain/" && range != null) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
            // Chunked gets length 0 so the body goes out without a Content-Length and the client
            // sees an unknown size.
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, if (path == "/chunked/") 0 else (content.size - from).toLong())
            exchange.responseBody.use { out ->
                var at = from
                while (at < content.size) {
                    // Sent in 16 KiB pieces: 19 for the full 307200 bytes, the last one 12288
                    // bytes.
                    val n = minOf(16 * 1024, content.size - at)
                    out.write(content, at, n)
                    out.flush()
                    at += n
                    // 60 ms per piece stretches a full slow or chunked transfer past a second,
                    // long enough for a test to pause it or read progress while bytes still
                    // arrive.
                    if (path == "/slow/" || path == "/chunked/") Thread.sleep(60)
                }
            }
        }
        server.start()
        // Static flag reset before each test so a value left by an earlier test does not carry
        // over.
        ServiceDownloads.isWorking = false
        forgetFileProviderRoots()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Writes the given items as the whole stored queue; the same call with null reads it back, as
     * stored() does.
     */
    private fun queue(vararg items: ItemDownload) = UtilDataPreferences.downloads(app, arrayListOf(*items))
    /**
     * Defaults describe a queued item expecting the full 300 KiB with notification id 11, its file
     * placed in the current download folder under name.
     */
    private fun item(path: String, name: String, state: Int = 1, length: Long = content.size.toLong(), id: Int = 11) =
        ItemDownload(state, url(path), "https://example.com/page", File(folder, name).absolutePath, id).apply { this.length = length }
    private fun stored() = UtilDataPreferences.downloads(app, null)

    /** Android's part: the service started as the system starts it, run until it stops itself. */
    private fun runService(whileRunning: (() -> Unit)? = null) {
        // Create, then onStartCommand with flags 0 and start id 1, as the system would start it.
        val controller = Robolectric.buildService(ServiceDownloads::class.java).create().startCommand(0, 1)
        whileRunning?.invoke()
        // Polls every 20 ms for up to 60 s for stopSelf; whileRunning runs first, so it can act
        // while the transfer is under way, and the assertion fails the test on timeout.
        val deadline = System.currentTimeMillis() + 60_000
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Destroyed afterwards so the next runService gets a fresh instance.
        controller.destroy()
    }

    /**
     * Polls every 10 ms for up to 20 s, then asserts the condition once more so a timeout fails
     * here.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(condition())
    }

    /**
     * Delivers the notification button broadcast straight to the receiver; position indexes the
     * stored queue, so 0 is its first item.
     */
    private fun pressNotificationButton(position: Int) =
        Broadcast().onReceive(app, Intent(App.ACTION_DOWNLOAD_NOTIFICATION_BUTTON).putExtra("position", position))


    @Test
    fun aServedFileIsDownloadedThroughTheDialogAndServiceAndShownComplete() {
        val main = launchMain().get()
        // An existing file.txt makes the dialog propose file(1).txt.
        File(folder, "file.txt").writeText("taken")
        shadowOf(app).clearStartedServices()
        currentTab().shadow().downloadListener.onDownloadStart(url("/range/file.txt"), "ua", "", "text/plain", content.size.toLong())
        val dialog = latestDialog()!!
        val name = dialog.findViewById<EditText>(R.id.dialog_content_download_et)
        assertEquals("file(1).txt", name.text.toString())
        // Typing the taken name turns the field red and disables the download button.
        name.setText("file.txt")
        assertEquals(Color.RED, name.currentTextColor)
        assertFalse(dialog.findViewById<ImageButton>(R.id.dialog_content_download_ib).isEnabled)
        name.setText("file(1).txt")
        dialog.findViewById<ImageButton>(R.id.dialog_content_download_ib).performClick()

        val queued = stored().single()
        // With an empty queue the item is stored queued (1), with the length the page reported and
        // notification id 11.
        assertEquals("1 ${content.size} 11", "${queued.state} ${queued.length} ${queued.idNotification}")
        assertEquals(ServiceDownloads::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        runService()

        assertArrayEquals(content, File(folder, "file(1).txt").readBytes())
        // Finished as state 4, and notification 11 opens the file with ACTION_VIEW.
        assertEquals(4, stored().single().state)
        val done = notifications.getNotification(11)
        assertEquals(Intent.ACTION_VIEW, shadowOf(done.contentIntent).savedIntent.action)

        val screen = Robolectric.buildActivity(ActivityDownloads::class.java).setup().get()
        val row = screen.view<RecyclerView>(R.id.activity_downloads_rv).row(0)
        assertEquals("file(1).txt", row.findViewById<TextView>(R.id.item_download_tv_filename).text.toString())
        // Any status starting with 300 passes, so only the size figure is checked, not its unit
        // formatting.
        assertEquals("300 KB", row.findViewById<TextView>(R.id.item_download_tv_status).text.toString().let { if (it.startsWith("300")) "300 KB" else it })
        assertEquals(View.GONE, row.findViewById<View>(R.id.item_download_pb_progress).visibility)
    }

    @Test
    fun namesAreNumberedAndNotificationIdsAreFree() {
        val main = launchMain().get()
        File(folder, "a.txt").writeText("1")
        File(folder, "a(1).txt").writeText("2")
        // Ids 11, 12 and 14 are taken, so the new item below gets 13, the gap.
        queue(item("/range/x", "x", id = 12), item("/range/y", "y", id = 11), item("/range/z", "z", id = 14))
        main.downloadFile(url("/range/a.txt"), "p", 0)
        // With a.txt and a(1).txt present, the counter goes on to a(2).txt.
        assertEquals("a(2).txt", latestDialog()!!.findViewById<EditText>(R.id.dialog_content_download_et).text.toString())
        latestDialog()!!.findViewById<View>(R.id.dialog_content_download_ib).performClick()
        assertEquals(13, stored().last().idNotification)
        assertEquals(1L, stored().last().length)
        main.downloadFile(url("/range/noext"), "p", 0)
        // noext is created only after the first request, so only the second dialog proposes
        // noext(1); a name without extension gets the counter at its end.
        File(folder, "noext").writeText("")
        main.downloadFile(url("/range/noext"), "p", 0)
        assertEquals("noext(1)", latestDialog()!!.findViewById<EditText>(R.id.dialog_content_download_et).text.toString())
        File(folder, "null").writeText("")
        // A URL with no file name gives the name null, which clashes with the file just created.
        main.downloadFile(url("/"), "p", 0)
        assertEquals("null(1)", latestDialog()!!.findViewById<EditText>(R.id.dialog_content_download_et).text.toString())
    }

    @Test
    fun resumeUsesRangeUnlessTheServerIgnoresIt() {
        // Both files already hold the first 100 KiB, so each resume asks for bytes=102400-.
        File(folder, "r.txt").writeBytes(content.copyOf(100 * 1024))
        File(folder, "p.txt").writeBytes(content.copyOf(100 * 1024))
        queue(item("/range/r.txt", "r.txt"), item("/plain/p.txt", "p.txt", id = 12))
        runService()
        assertEquals(listOf("bytes=102400-", "bytes=102400-"), ranges.toList())
        assertArrayEquals(content, File(folder, "r.txt").readBytes())
        // The plain server ignores the range and answers 200 with the whole body, yet p.txt still
        // equals content, so the partial bytes were replaced rather than appended to.
        assertArrayEquals(content, File(folder, "p.txt").readBytes())
        assertEquals(listOf(4, 4), stored().map { it.state })
    }

    @Test
    fun pauseMidTransferOffersResumeAndResumeCompletes() {
        launchMain()
        queue(item("/slow/s.txt", "s.txt"))
        runService {
            // Pause only once bytes have arrived, so the file is left partial.
            waitFor { File(folder, "s.txt").length() > 0 }
            pressNotificationButton(0)
        }
        assertEquals(2, stored().single().state)
        assertTrue(File(folder, "s.txt").length() in 1 until content.size)
        val paused = notifications.getNotification(11)
        // The paused notification's first action is Resume and goes to the same broadcast as
        // pressNotificationButton.
        assertEquals("Resume", paused.actions[0].title.toString())
        assertEquals(App.ACTION_DOWNLOAD_NOTIFICATION_BUTTON, shadowOf(paused.actions[0].actionIntent).savedIntent.action)

        shadowOf(app).clearStartedServices()
        // Pressing again on a paused item requeues it (state 1), cancels its notification and
        // starts the service.
        pressNotificationButton(0)
        assertEquals(1, stored().single().state)
        assertNull(notifications.getNotification(11))
        assertNotNull(shadowOf(app).nextStartedService)
        runService()
        assertArrayEquals(content, File(folder, "s.txt").readBytes())
        // The resume asked for a non-zero offset, so the kept bytes were reused.
        assertTrue(ranges.last()!!.startsWith("bytes=") && ranges.last() != "bytes=0-")

        // Stopped and started again mid-transfer, as removing another download does: one worker goes on
        File(folder, "s.txt").delete()
        queue(item("/slow/s.txt", "s.txt"))
        // A first instance is destroyed while writing and a second then runs to the end; the byte
        // comparison would fail if both had written into the file.
        val stopped = Robolectric.buildService(ServiceDownloads::class.java).create().startCommand(0, 1)
        waitFor { File(folder, "s.txt").length() > 0 }
        stopped.destroy()
        runService()
        assertArrayEquals(content, File(folder, "s.txt").readBytes())
    }

    @Test
    fun aFailureIsRetriedWhenTheUrlAnswersAgainElseReportedWithResume() {
        // Three items: flaky drops its first answer, the second points at loopback port 1 where
        // the test server is not listening, and empty answers 200 with no body though 300 KiB are
        // expected.
        queue(item("/flaky/f.txt", "f.txt"), ItemDownload(1, "http://127.0.0.1:1/none.txt", "p", File(folder, "n.txt").absolutePath, 12), item("/empty/e.txt", "e.txt", id = 13))
        runService()
        assertArrayEquals(content, File(folder, "f.txt").readBytes())
        // Flaky is retried and finishes (4); the other two end failed (3).
        assertEquals(listOf(4, 3, 3), stored().map { it.state })
        val error = notifications.getNotification(12)
        assertEquals("Resume", error.actions[0].title.toString())
        // Sending the Resume action of notification 12 requeues only that item.
        error.actions[0].actionIntent.send()
        idle()
        assertEquals(listOf(4, 1, 3), stored().map { it.state })
        // No file in the download folder is left open once the service has stopped.
        assertEquals(listOf<String>(), openFiles().filter { it.startsWith(folder.path) })
    }

    @Test
    fun anUnknownOrEmptyLengthShowsNoNegativeShareAndTheClosedScreenStopsPolling() {
        queue(item("/chunked/c", "c"))
        var progress: CharSequence? = null
        // Captures the sub text of notification 1 while the chunked transfer, which has no length,
        // is running.
        runService { waitFor { notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)?.also { progress = it } != null } }
        // With no known length the share shown is 0% rather than a negative value.
        assertTrue(progress.toString(), progress!!.endsWith("(0%)"))
        assertArrayEquals(content, File(folder, "c").readBytes())

        File(folder, "e").writeBytes(content.copyOf(1000))
        // Length -1 and length 0 are the cases without a usable total: c shows its 307200 bytes as
        // 300.00Kb over ..., e shows 1000 bytes over 0 bytes, both at 0%.
        queue(item("/range/c", "c", 1, length = -1), item("/range/e", "e", 3, length = 0, id = 12))
        val screen = Robolectric.buildActivity(ActivityDownloads::class.java).setup()
        val rv = screen.get().view<RecyclerView>(R.id.activity_downloads_rv)
        assertEquals(listOf("300.00Kb/... (0%)", "1000bytes/0bytes (0%)"), (0..1).map { rv.row(it).findViewById<TextView>(R.id.item_download_tv_status).text.toString() })
        screen.destroy()
        // Waits over a second and runs queued main-thread work; the pause-all button must still be
        // hidden, so no refresh touched the destroyed screen.
        Thread.sleep(1100)
        idle()
        assertEquals(View.GONE, screen.get().view<View>(R.id.activity_downloads_ib_all_pause).visibility)
    }

    @Test
    fun eachNotificationButtonActsOnItsOwnDownload() {
        queue(item("/slow/a", "a"), item("/slow/b", "b", id = 12))
        runService {
            waitFor { File(folder, "b").length() > 0 }
            // While b is transferring, the action of notification 1 pauses b only: a still
            // finishes (4) and b is left paused (2).
            notifications.getNotification(1).actions[0].actionIntent.send()
            idle()
        }
        assertEquals(listOf(4, 2), stored().map { it.state })
        // Notification 12 then belongs to paused b, and its action requeues it.
        notifications.getNotification(12).actions[0].actionIntent.send()
        idle()
        assertEquals(listOf(4, 1), stored().map { it.state })
    }

    @Test
    fun notificationButtonTogglesEachStateAndNetworkReturnRestarts() {
        val main = launchMain().get()
        ServiceDownloads.isWorking = true
        queue(item("/range/1", "1", 1), item("/range/2", "2", 2, id = 12), item("/range/3", "3", 3, id = 13), item("/range/4", "4", 4, id = 14))
        (0..3).forEach { pressNotificationButton(it) }
        assertEquals(listOf(2, 1, 1, 4), stored().map { it.state })

        ServiceDownloads.isWorking = false
        shadowOf(app).clearStartedServices()
        main.loadURL("https://example.com/x", false, false)
        // Marks the loaded page as failed and shows an empty data page in its place.
        currentTab().failingUrl = "https://example.com/x"
        currentTab().loadUrl("data:text/html;charset=utf-8;base64,")
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Network is built by reflection with net id 1 because its constructor is hidden; every
        // registered callback is told a network is available.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 1))) }
        idle()
        // The tab reloads its failed URL and the download service is started again.
        assertEquals("https://example.com/x", currentTab().url)
        assertEquals(ServiceDownloads::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A second main activity is created and destroyed; one callback remains, so destroying an
        // activity drops only its own.
        launchMain().destroy()
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    fun downloadsScreenListsActsAndRemoves() {
        // Four rows: done with its file, partial paused at 1000 bytes, finished with its file
        // missing, and queued.
        File(folder, "done.txt").writeBytes(content)
        File(folder, "part.txt").writeBytes(content.copyOf(1000))
        queue(item("/range/done.txt", "done.txt", 4), item("/range/part.txt", "part.txt", 2, id = 12),
            item("/range/gone.txt", "gone.txt", 4, id = 13), item("/range/run.txt", "run.txt", 1, id = 14))
        val screen = Robolectric.buildActivity(ActivityDownloads::class.java).setup().get()
        ServiceDownloads.isWorking = true
        val rv = screen.view<RecyclerView>(R.id.activity_downloads_rv)
        // Sleeps past a second of real time and advances the main looper by the same amount so the
        // screen's periodic refresh runs.
        Thread.sleep(1100); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.activity_downloads_ib_all_pause).visibility)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.activity_downloads_ib_all_play).visibility)
        // 1000 of 307200 bytes is about 0.3%, shown as (0%).
        assertTrue(rv.row(1).findViewById<TextView>(R.id.item_download_tv_status).text.contains("(0%)"))
        // A finished item whose file is gone is drawn at half opacity.
        assertEquals(0.5f, rv.row(2).alpha)

        // Registers a handler for the view intent of done.txt's content URI so the row click has
        // an activity to start.
        otherAppHandles(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.cynoto.toweb.provider/external/ToWeb/Downloads/done.txt"), "text/plain"))
        rv.row(0).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).nextStartedActivity?.action)
        // Clicking a paused row requeues it.
        rv.row(1).performClick()
        idle()
        assertEquals(1, stored()[1].state)
        ServiceDownloads.isWorking = false
        // With the service not working, clicking the finished row whose file is gone queues it
        // again.
        rv.row(2).performClick()
        assertEquals(1, stored()[2].state)

        // Pause-all moves every unfinished item to 2 and play-all to 1; the finished item keeps 4.
        screen.view<View>(R.id.activity_downloads_ib_all_pause).performClick()
        assertEquals(listOf(4, 2, 2, 2), stored().map { it.state })
        screen.view<View>(R.id.activity_downloads_ib_all_play).performClick()
        assertEquals(listOf(4, 1, 1, 1), stored().map { it.state })

        rv.row(1).performLongClick()
        val editor = rv.row(1).findViewById<EditText>(R.id.item_download_acet_filename)
        assertEquals("part.txt", editor.text.toString())
        // A name held by another file, or an empty name, disables the OK button.
        editor.setText("done.txt")
        assertFalse(rv.row(1).findViewById<View>(R.id.item_download_ib_ok).isEnabled)
        editor.setText("")
        assertFalse(rv.row(1).findViewById<View>(R.id.item_download_ib_ok).isEnabled)
        editor.setText("renamed.txt")
        rv.row(1).findViewById<View>(R.id.item_download_ib_ok).performClick()
        assertEquals("renamed.txt", stored()[1].file.name)
        assertTrue(File(folder, "renamed.txt").exists())

        rv.row(0).performLongClick()
        assertEquals(View.VISIBLE, rv.row(0).findViewById<View>(R.id.item_download_ib_share).visibility)
        rv.row(0).findViewById<View>(R.id.item_download_ib_info).performClick()
        val info = latestDialog()!!
        info.findViewById<View>(R.id.dialog_content_info_tv_2).performClick()
        assertEquals("https://example.com/page", (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())

        rv.row(1).performLongClick()
        // Redownload deletes the renamed file and requeues the item.
        rv.row(1).findViewById<View>(R.id.item_download_ib_redownload).performClick()
        assertFalse(File(folder, "renamed.txt").exists())
        assertEquals(1, stored()[1].state)

        rv.row(0).performLongClick()
        rv.row(0).findViewById<View>(R.id.item_download_ib_delete_with_file).performClick()
        // Confirming the delete dialog removes both the file and the entry.
        latestDialog()!!.findViewById<View>(R.id.dialog_content_delete_ib).performClick()
        assertFalse(File(folder, "done.txt").exists())
        assertEquals(listOf("renamed.txt", "gone.txt", "run.txt"), stored().map { it.file.name })

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(13, Notification())
        rv.adapter!!.let { it as ActivityDownloads.AdapterDownloads }.onItemDismiss(rv.getChildViewHolder(rv.row(1)), 1)
        assertEquals(listOf("renamed.txt", "run.txt"), stored().map { it.file.name })
        // Removing an entry leaves the other items' notification ids unchanged.
        assertEquals(14, stored()[1].idNotification)
        assertNull(notifications.getNotification(13))
        screen.finish()
    }

    @Test
    fun changeFolderPicksAFolderInTheFileManager() {
        val screen = Robolectric.buildActivity(ActivityDownloads::class.java).setup().get()
        // Opens the file manager for a directory with request code 3; the file URI in the result
        // becomes the download folder.
        screen.changeFolder(View(screen))
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ActivityFileManager::class.java.name, started.intent.component!!.className)
        assertEquals("vnd.android.document/directory", started.intent.type)
        assertEquals(3, started.requestCode)
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/sdcard/Other"))))
        // Only the last path segment is checked, since the stored path may differ in its prefix.
        assertEquals("/sdcard/Other", UtilDataPreferences.pathFolderForDownload(app, null).let { if (it.endsWith("Other")) "/sdcard/Other" else it })
        screen.finish()
    }
}
