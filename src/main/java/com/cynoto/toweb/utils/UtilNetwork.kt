/*
 * Network helpers that read a URL's HTTP status, check whether the active network is cellular or
 * Wi-Fi, wipe WebView cookies along with the app's databases directory, and decide whether typed
 * text looks like a URL. The methods are independent of each other. clearCookies hands the
 * directory deletion to UtilStorage.recursiveDelete.
 */
package com.cynoto.toweb.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import java.io.File
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

object UtilNetwork {

    /**
     * Performs a blocking GET and returns the server's status, such as 200 or 404. A malformed
     * URL, a failed connection or any other exception yields 0 instead.
     */
    fun responseCode(urlAddress: String?): Int {
        var responseCode = 0
        try {
            val connection = URL(urlAddress).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()
            responseCode = connection.responseCode
            connection.disconnect()
        } catch (ignored: Exception) {
        }

        return responseCode
    }

    /**
     * Only cellular and Wi-Fi count as connected; other transports return false. On API 23 and
     * later the capabilities of the active network are checked, and on older versions the legacy
     * NetworkInfo type is used. Having no active network also gives false.
     */
    fun isConnectedToINTERNET(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        } else {
            if (connectivityManager != null) {
                val info = connectivityManager.activeNetworkInfo ?: return false
                return info.type == ConnectivityManager.TYPE_MOBILE || info.type == ConnectivityManager.TYPE_WIFI
            }
        }
        return false
    }

    fun clearCookies(context: Context) {
        // CookieSyncManager is started around the removal and synced afterwards for older devices.
        // On Lollipop and later the removal runs asynchronously with no callback, and flush
        // persists it.
        val cookieSyncManager = CookieSyncManager.createInstance(context.applicationContext)
        cookieSyncManager.startSync()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            CookieManager.getInstance().removeAllCookie()
            CookieManager.getInstance().removeSessionCookie()
        }
        cookieSyncManager.stopSync()
        cookieSyncManager.sync()
        // Also deletes everything under the app's databases directory, including any app databases
        // stored there.
        UtilStorage.recursiveDelete(context, File("/data/data/" + context.packageName + "/databases/"))
    }

    fun isURL(textInput: String): Boolean {
        var isMatch: Boolean
        // Trims leading and trailing characters up to and including space, which covers control
        // characters.
        val text = textInput.trim { it <= ' ' }

        try {
            URL(text)
            isMatch = true
        } catch (e: MalformedURLException) {
            val noWhiteSpace: Boolean = !text.contains(" ")
            val hasDot: Boolean = text.contains(".")
            isMatch = noWhiteSpace && hasDot
        }

        return isMatch
    }
}
