/*
 * Checks the main screen's feed: the grid of links built from visit counts and stored popular
 * sites, favicons or first letters on the tiles, and the news list read from cache or fetched.
 * visited() writes history entries and bumps their visit counts through preferences before the
 * activity starts; settle() then polls while running main-thread work, because favicons and news
 * load in the background. News tests seed the article cache with cache() and a refresh time that
 * decides whether the cache is shown or fetched again.
 */
package com.cynoto.toweb

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.cynoto.toweb.adapters.AdapterRecyclerViewNews
import com.cynoto.toweb.items.ItemArticle
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilDataBase
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilGraphic
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private fun visited(vararg sites: Pair<String, Int>) {
        UtilDataPreferences.historySites(app, ArrayList(sites.map { ItemSite(it.first.removePrefix("https://"), it.first) }))
        for ((url, visits) in sites) repeat(visits) { UtilDataPreferences.plusAmountVisitedOfURL(app, url) }
    }

    /** Waits for the feed's background loading (favicons and news fail quietly offline) to report. */
    private fun settle(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(condition())
    }

    private fun ActivityMain.links() = view<RecyclerView>(R.id.layout_feed_rv_links)
    private fun ActivityMain.news() = view<RecyclerView>(R.id.layout_feed_rv_content)

    @Test
    fun linksGridShowsMostVisitedThenPopularAndOpensThem() {
        // Visit counts 1, 3 and 2 order the grid b, c, a.
        visited("https://a.example/" to 1, "https://b.example/" to 3, "https://c.example/" to 2)
        val main = launchMain().get()
        // Waits until the feed has stored five popular sites.
        settle { UtilDataPreferences.linksPopularSites(app, null).size == 5 }
        val grid = main.links()
        // Three visited sites plus five popular ones make eight tiles.
        assertEquals(8, grid.adapter!!.itemCount)
        val titles = (0 until 8).map { grid.row(it).findViewById<TextView>(R.id.item_link_tv_title).text.toString() }
        assertEquals(listOf("b.example/", "c.example/", "a.example/", "VK", "Twitter", "Facebook", "Instagram", "Y.Weather"), titles)
        // Without a favicon the tile shows the first letter of the title.
        assertEquals("b", grid.row(0).findViewById<TextView>(R.id.item_link_tv_favicon).text.toString())

        grid.row(1).performClick()
        assertEquals("https://c.example/", currentTab().url)
        main.onBackPressed()
        // A long press opens the link in a new background tab, leaving tab 0 current; the floating
        // button then switches to tab 1.
        grid.row(3).performLongClick()
        assertEquals(2, ActivityMain.tabs.size)
        assertEquals("https://m.vk.com/", ActivityMain.tabs[1].url)
        assertEquals(0, ActivityMain.positionTab)
        main.view<View>(R.id.activity_main_fab_additional_function).performClick()
        assertEquals(1, ActivityMain.positionTab)

        // Turning the preference off empties the grid at once.
        UtilDataPreferences.isFrequentlyVisitedSites(app, false)
        assertEquals(0, grid.adapter!!.itemCount)
    }

    @Test
    fun frequentSitesFillWholeRowsWithThePopularLinks() {
        UtilDataPreferences.isFrequentlyVisitedSites(app, false)
        val main = launchMain().get()
        val span = main.links().let { (it.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount }
        // Four columns, so counts are padded to whole rows of four.
        assertEquals(4, span)
        visited(*(1..12).map { "https://s$it.example/" to it }.toTypedArray())
        // An untitled site with 50 visits, more than any other.
        UtilDataPreferences.historySites(app, UtilDataPreferences.historySites(app, null).apply { add(ItemSite("", "https://untitled.example/")) })
        repeat(50) { UtilDataPreferences.plusAmountVisitedOfURL(app, "https://untitled.example/") }
        fun reserve(n: Int) = UtilDataPreferences.linksPopularSites(app, ArrayList((1..n).map { ItemSite("p$it", "https://p$it.example/") }))
        // Frequent sites plus n popular fill whole rows: n = 0 gives 8, 2 gives 6, 4 gives 4, and
        // 5 gives 7 so the 12 tiles make three rows.
        val counts = listOf(0, 2, 4, 5).map { reserve(it); UtilDataBase.getFrequentlyVisitedSites(main).size }
        assertEquals(listOf(8, 6, 4, 7), counts)
        // s12 leads with 12 visits though the untitled site has 50, so entries with an empty title
        // are left out.
        assertEquals("https://s12.example/", UtilDataBase.getFrequentlyVisitedSites(main)[0].url)
    }

    @Test
    fun aLinkWithoutFaviconShowsTheFirstLetterAndOneWithFaviconShowsIt() {
        UtilDataPreferences.isFrequentlyVisitedSites(app, false)
        val main = launchMain().get()
        UtilDataPreferences.isFrequentlyVisitedSites(app, true)
        // Titles: a plain word, an empty one, one that is itself a URL, and one whose favicon gets
        // cached.
        UtilDataPreferences.linksPopularSites(app, arrayListOf(ItemSite("Kotlin", "https://kotlinlang.org/"), ItemSite("", "https://www.example.org/"),
            ItemSite("http://titled.example/", "https://titled.example/"), ItemSite("Icon", "https://icon.example/")))
        UtilGraphic.saveBitmapToCache(main, "favicon-icon.example", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val grid = main.links()
        grid.adapter!!.notifyDataSetChanged()
        // Letters come from the title, from the URL without its scheme when the title is empty,
        // and from the title after its scheme is dropped.
        assertEquals(listOf("K", "w", "t"), (0..2).map { grid.row(it).findViewById<TextView>(R.id.item_link_tv_favicon).text.toString() })
        // A bitmap cached under the favicon- name of the site's host shows the image and hides the
        // letter.
        assertEquals(View.VISIBLE, grid.row(3).findViewById<ImageView>(R.id.item_link_iv_favicon).visibility)
        assertEquals(View.GONE, grid.row(3).findViewById<TextView>(R.id.item_link_tv_favicon).visibility)
    }

    @Test
    fun aFaviconThatFailsToDownloadLeavesNoFileOpen() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val site = "http://127.0.0.1:${server.address.port}/"
        // The root page links an icon that answers 404.
        server.createContext("/") { exchange ->
            val page = "<html><head><link rel=\"icon\" href=\"${site}missing.png\"></head></html>".toByteArray()
            val found = exchange.requestURI.path == "/"
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) page.size.toLong() else -1)
            exchange.responseBody.use { if (found) it.write(page) }
        }
        server.start()
        visited(site to 1)
        // The cache file is expected even though the icon download fails.
        val icon = File(app.cacheDir, "favicon-127.0.0.1.png")
        launchMain()
        settle { icon.exists() }
        // Short pause so any closing that follows the file's creation is done before open files
        // are checked.
        Thread.sleep(100)
        assertFalse(icon.canonicalPath in openFiles())
        server.stop(0)
    }

    private fun cache(count: Int) {
        UtilDataPreferences.news(app, ArrayList((1..count).map {
            // Article 1 has an empty description; the seconds digit of each timestamp is the index
            // mod 10.
            ItemArticle("Source $it", "2026-12-10T08:00:0${it % 10}Z", "Title $it", if (it == 1) "" else "About $it", "https://news.example/$it", "https://news.example/$it.png")
        }))
    }

    @Test
    fun freshCachedNewsAreShownAndOpen() {
        cache(20)
        // Refreshed an hour ago, so the cache is shown without fetching.
        UtilDataPreferences.timeLastRefreshNews(app, System.currentTimeMillis() - 3600_000)
        // A cached image is stored for article 2 only, named after its title.
        File(app.cacheDir, "Title 2.png").let { f -> f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val main = launchMain().get()
        settle { main.view<View>(R.id.layout_feed_pb_loading_news).visibility == View.GONE && AdapterRecyclerViewNews.articles.size == 20 }
        val list = main.news()
        // 20 articles plus one leading slot, so article 1 sits at position 1.
        assertEquals(21, list.adapter!!.itemCount)
        val first = list.row(1)
        // The timestamp is shown with a space for the T and without the trailing Z.
        assertEquals("Source 1 • 2026-12-10 08:00:01", first.findViewById<TextView>(R.id.item_article_tv_source_and_published_at).text.toString())
        assertEquals("Title 1", first.findViewById<TextView>(R.id.item_article_tv_title).text.toString())
        // Article 1 hides its empty description and has no image; article 2 shows both.
        assertEquals(View.GONE, first.findViewById<View>(R.id.item_article_tv_description).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.item_article_iv_image).visibility)
        assertEquals(View.VISIBLE, list.row(2).findViewById<View>(R.id.item_article_tv_description).visibility)
        assertEquals(View.VISIBLE, list.row(2).findViewById<View>(R.id.item_article_iv_image).visibility)

        // A long press opens the article in a background tab, a click in the current one.
        list.row(2).performLongClick()
        assertEquals("https://news.example/2", ActivityMain.tabs[1].url)
        assertEquals(0, ActivityMain.positionTab)
        list.row(1).performClick()
        assertEquals("https://news.example/1", currentTab().url)

        UtilDataPreferences.isNews(app, false)
        // With news off only the leading slot remains.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun staleOrEmptyCacheIsFetchedAndTheFailedFetchLeavesOnlyTheAdSlot() {
        cache(3)
        // 25 hours old, so a fetch is made; offline it fails, the articles end empty and only the
        // slot is listed.
        UtilDataPreferences.timeLastRefreshNews(app, System.currentTimeMillis() - 25 * 3600_000L)
        val main = launchMain().get()
        settle { main.view<View>(R.id.layout_feed_pb_loading_news).visibility == View.GONE }
        assertEquals(1, main.news().adapter!!.itemCount)
        assertTrue(AdapterRecyclerViewNews.articles.isEmpty())
    }

    @Test
    fun scrollingFadesTheListsInAndScrollingUpOffersTheWayBack() {
        cache(20)
        UtilDataPreferences.timeLastRefreshNews(app, System.currentTimeMillis())
        val main = launchMain().get()
        settle { AdapterRecyclerViewNews.articles.size == 20 }
        val feed = main.view<NestedScrollView>(R.id.layout_feed_nsv_root)
        // Lays the scroll view out at 320 by 400 pixels so it can scroll.
        feed.layOut(320, 400)
        // At the top the links are half faded in.
        assertEquals(0.5f, main.links().alpha)
        feed.scrollTo(0, UtilGraphic.dp2px(128))
        // At 128 dp the news list is three quarters in; at 300 dp the links are fully in.
        assertEquals(0.75f, main.news().alpha, 0.01f)
        feed.scrollTo(0, UtilGraphic.dp2px(300))
        assertEquals(1f, main.links().alpha)
        val back = main.view<View>(R.id.activity_main_fab_additional_function)
        // Scrolling down hides the floating button; scrolling back up to 200 dp shows it.
        assertEquals(View.GONE, back.visibility)
        feed.scrollTo(0, UtilGraphic.dp2px(200))
        assertEquals(View.VISIBLE, back.visibility)
    }
}
