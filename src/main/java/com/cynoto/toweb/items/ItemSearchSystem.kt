package com.cynoto.toweb.items

import java.net.URLEncoder

class ItemSearchSystem (// unique id
        // image resource id mipmap/
        // brand search system
        // example: https://www.bing.com/search?q=SEARCH_QUERY&mkt=en&cc=en
        var id: Int
        , var resIcon: Int
        , var name: String
        , var url: String) {


    // Create search url
    fun makeSearchURL(userText: String?): String {
        // Формируем поисковый адрес
        val encodedText = URLEncoder.encode(userText)
        return url.replace("SEARCH_QUERY".toRegex(), encodedText)
    }
}
