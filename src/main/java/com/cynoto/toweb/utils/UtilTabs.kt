/*
 * Saves and restores the list of open tabs in a private preferences file that holds a size key and
 * the keys url0, url1 and so on. A null list means restore: a web view is created and loaded for
 * each stored URL, and a missing key loads about:blank. A non-null list means save: the file is
 * cleared, qualifying URLs are written densely, and then the count is written.
 */
package com.cynoto.toweb.utils

import android.content.Context
import com.cynoto.toweb.custom.CustomWebView

object UtilTabs {
    private const val PREFERENCE_TABS = "TABS"


    @JvmStatic

    fun savedTabs(context: Context, tabsInput: ArrayList<CustomWebView>?): ArrayList<CustomWebView> {
        var tabs = tabsInput

        if (tabs == null) {
            tabs = ArrayList()
            val size = context.getSharedPreferences(PREFERENCE_TABS, Context.MODE_PRIVATE).getInt("size", 0)

            for (i in 0 until size) {

                tabs.add(CustomWebView(context))

                tabs.get(i).isVisibleWebView = true

                tabs.get(i).loadUrl(context.getSharedPreferences(PREFERENCE_TABS, Context.MODE_PRIVATE).getString("url$i", "about:blank"))

            }
        } else {
            context.getSharedPreferences(PREFERENCE_TABS, Context.MODE_PRIVATE).edit().clear().apply()

            var savedCount = 0

            for (i in 0 until tabs.size) {

                if (UtilDataPreferences.isSaveHistory(context)) {

                    // A URL is saved only while isSaveHistory holds and the tab is visible with a
                    // non-empty publicURL. Skipped tabs leave no gap: tabs A, hidden B and C are
                    // saved as url0=A, url1=C, size 2.
                    if (tabs.get(i).isVisibleWebView && tabs.get(i).publicURL.length > 0) {
                        context.getSharedPreferences(PREFERENCE_TABS, Context.MODE_PRIVATE).edit().putString("url$savedCount", tabs.get(i).publicURL).apply()

                        savedCount++
                    }
                }
            }
            context.getSharedPreferences(PREFERENCE_TABS, Context.MODE_PRIVATE).edit().putInt("size", savedCount).apply()
        }
        return tabs
    }
}
