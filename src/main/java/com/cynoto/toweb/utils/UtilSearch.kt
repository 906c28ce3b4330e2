/*
 * Keeps the chosen search engine as an id in private shared preferences and resolves it against a
 * fixed list of engines with URL templates. currentSearchSystemId both reads (given -1) and writes
 * (any other value), so getCurrentSearchSystemItem passes -1 to read.
 */
package com.cynoto.toweb.utils

import android.content.Context
import com.cynoto.toweb.R
import com.cynoto.toweb.items.ItemSearchSystem

object UtilSearch {

    fun getCurrentSearchSystemItem(context: Context): ItemSearchSystem {
        val searchSystems = searchSystems()
        // Reads only; when nothing is saved yet, the id defaults to 1.
        val currentSearchSystemId = currentSearchSystemId(context, -1)
        for (i in searchSystems.indices) {
            if (searchSystems[i].id == currentSearchSystemId) {
                return searchSystems[i]
            }
        }
        // With no match, the second list entry (id 2) is returned.
        return searchSystems[1]
    }

    fun currentSearchSystemId(context: Context, idSearchSystem: Int): Int {
        if (idSearchSystem == -1) {
            return context.getSharedPreferences("SEARCH Web", Context.MODE_PRIVATE).getInt("id", 1)
        } else {
            // apply() saves asynchronously, so the argument is returned directly rather than read
            // back.
            context.getSharedPreferences("SEARCH Web", Context.MODE_PRIVATE).edit().putInt("id", idSearchSystem).apply()
            return idSearchSystem
        }
    }

    /**
     * Builds a new list on each call; ids run 1 to 6 in list order, and each URL template contains
     * the token SEARCH_QUERY.
     */
    fun searchSystems(): ArrayList<ItemSearchSystem> {
        val itemSearchSystems = ArrayList<ItemSearchSystem>()
        itemSearchSystems.add(ItemSearchSystem(1, R.drawable.favicon_search_google, "Google", "https://www.google.com/search?client=XPBrowser&q=SEARCH_QUERY"))
        itemSearchSystems.add(ItemSearchSystem(2, R.drawable.favicon_search_yandex, "Yandex", "https://yandex.com/touchsearch?text=SEARCH_QUERY&numdoc=10"))
        itemSearchSystems.add(ItemSearchSystem(3, R.drawable.favicon_search_duckduckgo, "DuckDuckGo", "https://duckduckgo.com/?q=SEARCH_QUERY"))
        itemSearchSystems.add(ItemSearchSystem(4, R.drawable.favicon_search_bing, "Bing", "http://www.bing.com/search?q=SEARCH_QUERY"))
        itemSearchSystems.add(ItemSearchSystem(5, R.drawable.favicon_search_yahoo, "Yahoo!", "https://search.yahoo.com/search;?p=SEARCH_QUERY&ei=UTF-8"))
        itemSearchSystems.add(ItemSearchSystem(6, R.drawable.favicon_search_mail_ru, "Поиск Mail.Ru", "https://go.mail.ru/msearch?q=SEARCH_QUERY"))
        return itemSearchSystems
    }
}
