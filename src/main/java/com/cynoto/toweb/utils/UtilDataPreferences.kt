/*
 * Stores the browser's settings, caches and histories in Android SharedPreferences, and keeps each
 * group in its own named file. Most boolean settings come as a pair of overloads: the one-argument
 * form reads the value with a fixed default, and the two-argument form writes it with apply().
 * Each list store works the same way. Passing null reads the list back from index-suffixed keys
 * and a "size" count. Passing a list clears the file, writes that list and returns the same list.
 * The time, path and download-folder helpers follow the same pattern: a sentinel value reads, and
 * any other value writes.
 */
package com.cynoto.toweb.utils

import android.content.Context
import android.os.Environment
import com.cynoto.toweb.R
import com.cynoto.toweb.items.ItemArticle
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.items.ItemSite
import java.io.File

/**
 * Holds no state of its own, so every call reopens the named preferences file through the Context
 * it is given.
 */
object UtilDataPreferences {
    private const val PREFERENCE_SETTINGS = "SETTINGS"
    private const val PREFERENCE_CACHE_POPULAR_SITES = "CACHE Popular sites"
    private const val PREFERENCE_CACHE_NEWS = "CACHE News"
    private const val PREFERENCE_HISTORY_SITES = "HISTORY Sites"
    private const val PREFERENCE_HISTORY_VISITS = "HISTORY Visits"
    private const val PREFERENCE_HISTORY_SEARCH = "HISTORY Search"
    /**
     * These two names are public, unlike the others, so code outside this object can refer to
     * them; the CLEAR OPTIONS file is never read or written in this object.
     */
    const val PREFERENCE_DOWNLOADS = "DOWNLOADS"
    const val PREFERENCE_CLEAR_OPTIONS = "CLEAR OPTIONS"

    /** Returns true only on the first call, then marks the first launch as done. */
    fun isFirstLaunch(context: Context): Boolean {
        // The read must come before the write below; if the order were swapped, this method would
        // always return false. A missing key means no earlier launch, so the default is true.
        val get = context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isFirstLaunch", true)
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
            .putBoolean("isFirstLaunch", false).apply()
        return get
    }

    /**
     * Night theme and fullscreen default to false when never set; the other boolean settings in
     * this object default to true.
     */
    fun isNightTheme(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isNightTheme", false)
    }

    /**
     * The setter overload shares the getter's name and tells them apart by the extra Boolean
     * parameter.
     */
    fun isNightTheme(context: Context, isNightTheme: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .edit().putBoolean("isNightTheme", isNightTheme).apply()
    }

    fun isFullscreenMode(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isFullscreenMode", false)
    }

    fun isFullscreenMode(context: Context, isFullscreen: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
            .putBoolean("isFullscreenMode", isFullscreen).apply()
    }

    fun isUploadImages(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isUploadImages", true)
    }

    fun isUploadImages(context: Context, isUploadImages: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .edit().putBoolean("isUploadImages", isUploadImages).apply()
    }

    fun isJavaScript(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isJavaScript", true)
    }

    fun isJavaScript(context: Context, isJavaScript: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .edit().putBoolean("isJavaScript", isJavaScript).apply()
    }

    fun isCookies(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isCookies", true)
    }

    fun isCookies(context: Context, isCookies: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .edit().putBoolean("isCookies", isCookies).apply()
    }

    fun isSaveHistory(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isSaveHistory", true)
    }

    fun isSaveHistory(context: Context, isSaveHistory: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .edit().putBoolean("isSaveHistory", isSaveHistory).apply()
    }

    fun isFrequentlyVisitedSites(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isFrequentlyVisitedSites", true)
    }

    fun isFrequentlyVisitedSites(context: Context, isFrequentlyVisitedSites: Boolean) {
        context.getSharedPreferences(
            PREFERENCE_SETTINGS,
            Context.MODE_PRIVATE
        )
            .edit().putBoolean(
                "isFrequentlyVisitedSites",
                isFrequentlyVisitedSites
            )
            .apply()
    }

    fun isNews(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
            .getBoolean("isNews", true)
    }

    fun isNews(context: Context, isNews: Boolean) {
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
            .putBoolean("isNews", isNews).apply()
    }

    /** A time of 0 reads the stored value, any other time is stored and returned. */
    fun timeLastRefreshNews(context: Context, time: Long): Long {
        // This timestamp lives in the same file as the cached articles, so the clear() inside
        // news() also erases it; store the time after saving the articles, not before.
        val preferences =
            context.getSharedPreferences(PREFERENCE_CACHE_NEWS, Context.MODE_PRIVATE)
        // Zero serves as the "read" sentinel, so a zero timestamp can never be stored; when
        // nothing has been stored, the read also returns 0.
        return if (time == 0L) {
            preferences.getLong("timeLastRefreshNews", 0)
        } else {
            preferences.edit().putLong("timeLastRefreshNews", time).apply()
            time
        }
    }

    /**
     * Each exact URL string is its own key, so "a.com" and "a.com/" are counted separately; a URL
     * never visited returns 0.
     */
    fun getAmountVisitedOfURL(context: Context, url: String): Int {
        return context.getSharedPreferences(PREFERENCE_HISTORY_VISITS, Context.MODE_PRIVATE)
            .getInt("amountVisited: $url", 0)
    }
    fun plusAmountVisitedOfURL(context: Context, url: String) {
        val preferences =
            context.getSharedPreferences(PREFERENCE_HISTORY_VISITS, Context.MODE_PRIVATE)
        // This is a read, add one and write back; a first visit goes from 0 to 1.
        preferences.edit().putInt("amountVisited: $url", getAmountVisitedOfURL(context, url) + 1)
            .apply()
    }

    /** A null list loads the cached articles, otherwise the given list replaces the cache. */
    fun news(context: Context, articlesInput: ArrayList<ItemArticle>?): ArrayList<ItemArticle> {
        val preference =
            context.getSharedPreferences(PREFERENCE_CACHE_NEWS, Context.MODE_PRIVATE)
        var articles = articlesInput
        if (articles == null) {
            articles = ArrayList()
            // When nothing has been cached, size defaults to 0 and an empty list is returned.
            val size = preference.getInt("size", 0)
            var i = 0
            while (i < size) {
                articles.add(
                    ItemArticle(
                        preference.getString("source$i", "")!!,
                        preference.getString("publishedAt$i", "")!!,
                        preference.getString("title$i", "")!!,
                        preference.getString("description$i", "")!!,
                        preference.getString("url$i", "")!!,
                        preference.getString("urlToImage$i", "")!!
                    )
                )
                i++
            }
        } else {
            // Clearing first means that when the previous list was longer, its extra index keys do
            // not remain in the file. It also removes timeLastRefreshNews from this file.
            preference.edit().clear().apply()
            val size = articles.size
            for (i in 0 until size) {
                // Each field is saved through its own edit and apply. SharedPreferences updates
                // its in-memory copy at once, so a load made right afterwards already sees these
                // values.
                preference.edit().putString("source$i", articles[i].source).apply()
                preference.edit().putString("publishedAt$i", articles[i].publishedAt).apply()
                preference.edit().putString("title$i", articles[i].title).apply()
                preference.edit().putString("description$i", articles[i].description).apply()
                preference.edit().putString("url$i", articles[i].url).apply()
                preference.edit().putString("urlToImage$i", articles[i].urlToImage).apply()
            }
            // Loading reads only indices below this count. For example, saving 3 articles writes
            // source0 to source2 and size 3, and any stale source3 has already been cleared.
            preference.edit().putInt("size", articles.size).apply()
        }
        // On a write this is the caller's own list instance; on a read it is a newly built list.
        return articles
    }

    /**
     * Works like news() but stores only a title and a URL per site, in the popular-sites cache
     * file.
     */
    fun linksPopularSites(
        context: Context,
        linksInput: ArrayList<ItemSite>?
    ): ArrayList<ItemSite> {
        val preference =
            context.getSharedPreferences(PREFERENCE_CACHE_POPULAR_SITES, Context.MODE_PRIVATE)
        var links = linksInput
        if (links == null) {
            links = ArrayList()
            val size = preference.getInt("size", 0)
            for (i in 0 until size) {
                links.add(
                    ItemSite(
                        preference.getString("title$i", "")!!,
                        preference.getString("url$i", "")!!
                    )
                )
            }
        } else {
            // The clear keeps a shorter new list from inheriting entries left over from an older,
            // longer one.
            preference.edit().clear().apply()
            val size = links.size
            for (i in 0 until size) {
                preference.edit().putString("title$i", links[i].title).apply()
                preference.edit().putString("url$i", links[i].url).apply()
            }
            preference.edit().putInt("size", links.size).apply()
        }
        return links
    }

    /**
     * Uses the same title/url/size layout as linksPopularSites, but in the site-history file.
     */
    fun historySites(context: Context, linksInput: ArrayList<ItemSite>?): ArrayList<ItemSite> {
        val preference =
            context.getSharedPreferences(PREFERENCE_HISTORY_SITES, Context.MODE_PRIVATE)
        var links = linksInput
        if (links == null) {
            links = ArrayList()
            val size = preference.getInt("size", 0)
            for (i in 0 until size) {
                links.add(
                    ItemSite(
                        preference.getString("title$i", "")!!,
                        preference.getString("url$i", "")!!
                    )
                )
            }
        } else {
            preference.edit().clear().apply()
            val size = links.size
            for (i in 0 until size) {
                preference.edit().putString("title$i", links[i].title).apply()
                preference.edit().putString("url$i", links[i].url).apply()
            }
            preference.edit().putInt("size", links.size).apply()
        }
        return links
    }

    /**
     * Search history also uses the site type, with each entry stored as a title/url pair under the
     * same index scheme.
     */
    fun historySearch(context: Context, linksInput: ArrayList<ItemSite>?): ArrayList<ItemSite> {
        val preference =
            context.getSharedPreferences(PREFERENCE_HISTORY_SEARCH, Context.MODE_PRIVATE)
        var links = linksInput
        if (links == null) {
            links = ArrayList()
            val size = preference.getInt("size", 0)
            for (i in 0 until size) {
                links.add(
                    ItemSite(
                        preference.getString("title$i", "")!!,
                        preference.getString("url$i", "")!!
                    )
                )
            }
        } else {
            preference.edit().clear().apply()
            // links.indices covers 0 until links.size, which matches the range used by the other
            // list writers.
            for (i in links.indices) {
                preference.edit().putString("title$i", links[i].title).apply()
                preference.edit().putString("url$i", links[i].url).apply()
            }
            preference.edit().putInt("size", links.size).apply()
        }
        return links
    }

    /**
     * Each download is saved as six index-suffixed fields plus the shared "size" count in the
     * DOWNLOADS file.
     */
    fun downloads(
        context: Context,
        downloadsInput: ArrayList<ItemDownload>?
    ): ArrayList<ItemDownload> {
        val preference =
            context.getSharedPreferences(PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE)
        var downloads = downloadsInput
        if (downloads == null) {
            downloads = ArrayList()
            val size = preference.getInt("size", 0)
            var i = 0
            while (i < size) {
                // Defaults for missing keys are state 0, notification id 10 and length 1.
                val state = preference.getInt("state$i", 0)
                val url = preference.getString("url$i", "")
                val urlPage = preference.getString("urlPage$i", "")
                // Unlike url and urlPage, the path is passed to ItemDownload without a non-null
                // assertion.
                val path = preference.getString("path$i", "")
                val idNotification = preference.getInt("idNotification$i", 10)
                downloads.add(ItemDownload(state, url!!, urlPage!!, path, idNotification))
                // Length is set after construction, because the constructor call here does not
                // take a length.
                downloads[i].length = preference.getLong("length$i", 1)
                i++
            }
        } else {
            preference.edit().clear().apply()
            for (i in downloads.indices) {
                // The saved path comes from the download's file object, whereas loading passes the
                // stored string back into the constructor.
                preference.edit().putString("path$i", downloads[i].file.absolutePath).apply()
                preference.edit().putString("url$i", downloads[i].url).apply()
                preference.edit().putString("urlPage$i", downloads[i].urlPage).apply()
                preference.edit().putInt("state$i", downloads[i].state).apply()
                preference.edit().putLong("length$i", downloads[i].length).apply()
                preference.edit().putInt("idNotification$i", downloads[i].idNotification).apply()
            }
            // The count is written after every entry, as in the other list writers.
            preference.edit().putInt("size", downloads.size).apply()
        }
        return downloads
    }

    /**
     * A null path reads the stored folder and falls back to "/storage". Otherwise the new path is
     * stored and then read back. Because apply() updates memory at once, that read returns
     * pathNew.
     */
    fun lastPathForFM(context: Context, pathNew: String?): String? {
        val localPreferences =
            context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
        return if (pathNew == null) {
            localPreferences.getString("LastPathForFM", "/storage")
        } else {
            localPreferences.edit().putString("LastPathForFM", pathNew).apply()
            localPreferences.getString("LastPathForFM", "/storage")
        }
    }

    /** A null path returns the stored download folder, creating it if needed; otherwise the path is stored. */
    fun pathFolderForDownload(context: Context, path: String?): String {
        val localPreferences =
            context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)
        return if (path == null) {
            // The default folder is the external storage root followed by the app name and
            // "/Downloads/".
            val result = localPreferences.getString(
                "PathFolderForDownload",
                Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/Downloads/"
            )
            // The fallback string is never null, so this assertion relies only on the stored value
            // being a string.
            val file = File(result!!)
            // mkdirs also creates any missing parent folders, so the first read of the default
            // path builds the whole chain.
            if (!file.exists()) {
                file.mkdirs()
            }
            // The File form drops the trailing separator, so the default ".../Downloads/" comes
            // back as ".../Downloads".
            file.absolutePath
        } else {
            // A supplied path is stored and returned exactly as given; it is neither created nor
            // normalized until a later null read.
            localPreferences.edit().putString("PathFolderForDownload", path).apply()
            path
        }
    }

}
