/*
 * Holds one news article's text fields and can return its image. The constructor copies the
 * arguments and rewrites the publication time for display. getImage reads a bitmap from
 * "<title>.png" in the app cache dir only when that file exists, decodes it on first use and keeps
 * it in memory for later calls.
 */
package com.cynoto.toweb.items

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

class ItemArticle(sourceArticle: String,
                  publishedAtArticle: String,
                  titleArticle: String,
                  descriptionArticle: String,
                  urlArticle: String,
                  urlToImageArticle: String) {

    var source: String
    var publishedAt: String
    var title: String
    var description: String
    var url: String
    var urlToImage: String
    private var image: Bitmap? = null

    init {
        source = sourceArticle
        publishedAt = publishedAtArticle
        // The "T" separator becomes a space and "Z" is dropped, so "12T34Z" becomes "12 34".
        publishedAt = publishedAt.replace("T".toRegex(), " ")
        publishedAt = publishedAt.replace("Z".toRegex(), "")
        title = titleArticle
        description = descriptionArticle
        url = urlArticle
        urlToImage = urlToImageArticle
    }

    fun getImage(context: Context): Bitmap? {
        // The image is cached in the cache dir as "<title>.png"
        val file = File(context.cacheDir, "$title.png")
        if (file.exists()) {
            // Decoding happens once; later calls return the held bitmap even if the file has since
            // changed.
            if (image == null) {
                // decodeFile yields null for an unreadable image, so the next call tries again.
                image = BitmapFactory.decodeFile(file.absolutePath)
            }
            return image
        } else {
            // Returns null once the cache file is gone, even if setImage stored a bitmap.
            return null
        }
    }

    fun setImage(image: Bitmap?) {
        this.image = image
    }
}
