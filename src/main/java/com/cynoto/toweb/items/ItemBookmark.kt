/*
 * A bookmark is a title and url pair stored as a JSON text file. The String constructor parses
 * that text and toJSON writes it back. The companion walks the private BOOKMARKS directory tree,
 * parses every file it finds and returns one whose url matches the given text, ignoring case.
 */
package com.cynoto.toweb.items

import android.content.Context

import com.cynoto.toweb.utils.UtilStorage

import java.io.File
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class ItemBookmark {

    constructor()

    /**
     * Null text is parsed as "", which throws JSONException. After a parse failure or a missing
     * key, the fields keep their defaults; title may already be set while url is not.
     */
    constructor(textFromFile: String?) {
        try {
            // Json parse
            val jsonObject = JSONTokener(textFromFile ?: "").nextValue() as JSONObject
            title = jsonObject.getString("title")
            url = jsonObject.getString("url")
        } catch (e: JSONException) {
        }
    }

    /**
     * These initializers run before either constructor body, so a parsed value overwrites them.
     */
    var title = ""
    var url = ""

    // to JSON
    fun toJSON(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("title", title)
            jsonObject.put("url", url)
        } catch (e: JSONException) {
        }
        return jsonObject.toString()
    }

    companion object {

        /**
         * The companion keeps the result here between searchInBookmarks and the recursive calls
         * that fill it.
         */
        private var file: File?=null

        // Returns file of bookmark with required url
        fun searchInBookmarks(context: Context, text: String): File? {
            // Reset so a match from an earlier search is never returned.
            file = null
            val dir = UtilStorage.getDirInPrivateMode(context, "BOOKMARKS")
            // The walk does not stop at a match; each later match overwrites the earlier one, so
            // the last matching file visited is returned.
            recursiveSearch(dir, text)
            return file
        }

        // Recursive search in subfolders
        private fun recursiveSearch(f: File, text: String) {

            // search in sub folders
            if (f.isDirectory) {
                // get sub items
                val arrayFiles = f.listFiles()
                // listFiles returns null when the directory cannot be read; that branch is then
                // skipped.
                if (arrayFiles != null)
                    // search in sub folders
                    for (file in arrayFiles)
                        recursiveSearch(file, text)
            }

            // search in this folder
            if (f.isFile) {
                // Urls compare
                val itemBookmark = ItemBookmark(UtilStorage.readTextFromFile(f))
                if (
                    (itemBookmark.url.toLowerCase(Locale.getDefault()) ==
                            text.toLowerCase(Locale.getDefault()))
                ) {
                    // save the desired file
                    file = f
                }
            }
        }
    }
}
