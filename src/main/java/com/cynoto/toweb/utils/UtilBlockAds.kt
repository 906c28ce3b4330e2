/*
 * Blocks ad requests by host name. init loads a hosts-style list of ad servers from the app's
 * assets into an in-memory set, and isAd checks a URL's host and each of its parent domains
 * against that set. createEmptyResource gives a blank text response to serve in place of a blocked
 * request. The on/off switch and the count of blocked ads are kept in a private SharedPreferences
 * file. Call init before isAd, because the set starts empty and no host matches until it is
 * filled.
 */
package com.cynoto.toweb.utils

import android.content.Context
import android.text.TextUtils
import android.webkit.WebResourceResponse

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL

object UtilBlockAds {

    private const val PREFERENCE = "Preferences for XP Protection"
    private const val KEY_IS_ENABLED ="isEnabled"
    private const val KEY_COUNT_BLOCKED_ADS="countBlockedAds"
    /**
     * Replaced wholesale on each init call.
     */
    private var arrayAdHosts = mutableSetOf<String>()

    // Init
    fun init(context: Context) {
        var bufferedReader: BufferedReader? = null
        try {
            // Set Hosts
            val inputStream=context.assets.open("ad_servers.txt")
            bufferedReader=BufferedReader(InputStreamReader(inputStream))
            var str: String?
            arrayAdHosts = HashSet() // Set unique elements
            str = bufferedReader.readLine()
            while (str != null) {
                // Strip the hosts-file address prefixes
                str = str.replace("127.0.0.1\t".toRegex(),"")
                str = str.replace("::1\t".toRegex(),"")
                // Add host
                arrayAdHosts.add(str)
                str = bufferedReader.readLine()
            }
            bufferedReader.close()
            inputStream.close()
        } catch (e: Exception) {
        } finally {
            // Closed when a read fails too
            runCatching { bufferedReader?.close() }
        }
    }

    fun isAd(url: String): Boolean {
        // Check url is advertising
        return try {
            // A URL that fails to parse counts as not an ad.
            isAdHost(getUrlHost(url))
        } catch (e: MalformedURLException) {
            false
        }
    }

    // Check host is advertising
    private fun isAdHost(host: String?): Boolean {
        if (TextUtils.isEmpty(host)) {
            return false
        }
        // Walks up the domain one label at a time. For "x.ads.example.com", if that host is not
        // listed, "ads.example.com" is tried next and a match there returns true. A host with no
        // dot, such as "com", always returns false.
        val index = host!!.indexOf(".")
        if (index >= 0) {
            if (!isHostContainsInAdHosts(host)) {
                val startPosition = index + 1
                // A trailing dot, as in "ads.", ends the walk with false.
                if (startPosition >= host.length) {
                    return false
                }
                if (!isAdHost(host.substring(startPosition))) {
                    return false
                }
            }
            return true
        }
        return false
    }

    // Get Host from url
    @Throws(MalformedURLException::class)
    private fun getUrlHost(url: String): String {
        return URL(url).host
    }

    // Check containing host in set AdHosts
    private fun isHostContainsInAdHosts(host: String?): Boolean {
        // A linear scan is used so that the match ignores case; a HashSet lookup would be
        // case-sensitive.
        for (adHost in arrayAdHosts)
            if (adHost.equals(host, ignoreCase = true)) return true
        return false
    }

    // Generate Web Resource Response
    fun createEmptyResource(): WebResourceResponse {
        return WebResourceResponse(
                "text/plain", "utf-8",
                ByteArrayInputStream("".toByteArray())
        )
    }

    /**
     * Defaults to true, so blocking stays on until it is turned off.
     */
    fun isEnabled(context: Context): Boolean = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            .getBoolean(KEY_IS_ENABLED,true)

    fun setIsEnabled(context: Context, isEnabled: Boolean) {
        context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IS_ENABLED,isEnabled).apply()
    }

    fun getCountBlockedAds(context: Context): Int = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            .getInt(KEY_COUNT_BLOCKED_ADS,0)

    /**
     * Reads the stored count, which starts at 0, and writes it back plus one.
     */
    fun plusBlockedAd(context: Context) {
        context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit()
                .putInt(KEY_COUNT_BLOCKED_ADS, getCountBlockedAds(context)+1).apply()
    }
}
