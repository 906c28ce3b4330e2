/*
 * Turns byte counts, download progress, Unix timestamps and escaped URLs into display text, and
 * shows a toast coloured from the app theme. The functions share no state and can be called in any
 * order.
 */
package com.cynoto.toweb.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.cynoto.toweb.R
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UtilDataText {
    /**
     * Each threshold check overwrites res, so the largest unit reached wins; for example, 1536
     * passes only the first check and becomes 1536 / 1024 = "1.50Kb".
     */
    fun formatBytesToString(bytes: Long): String {
        var res = "${bytes}bytes"
        if (bytes >= 1024) {
            res = String.format(Locale.ENGLISH, "%(.2f", bytes.toFloat() / 1024) + "Kb"
        }
        if (bytes >= 1048576) {
            res = String.format(Locale.ENGLISH, "%(.2f", bytes.toFloat() / 1024 / 1024) + "Mb"
        }
        if (bytes >= 1073741824) {
            res = String.format(Locale.ENGLISH, "%(.2f", bytes.toFloat() / 1024 / 1024 / 1024) + "Gb"
        }
        return res
    }

    /** Share of a download done, 0 while its length is unknown (-1) or empty */
    fun percent(done: Long, length: Long): Long = if (length > 0) 100 * done / length else 0

    /** Decodes a URL's escapes to show it; a plus sign stays, and a malformed escape leaves the URL as it is */
    fun decodeURL(url: String?): String = try {
        URLDecoder.decode(url!!.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        url!!
    }

    /**
     * The time is taken in seconds and multiplied by 1000 because Date expects milliseconds.
     * SimpleDateFormat renders it in the device's default time zone.
     */
    fun unixTimeToDateAndTime(unixTime: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss   dd.MM.yyyy", Locale.getDefault())
        return sdf.format(Date(unixTime * 1000))
    }

    fun unixTimeToTime(unixTime: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(unixTime * 1000))
    }

    fun showToast(context: Context, message: String, durationInMilliseconds: Int) {
        val toast =
            Toast.makeText(context, message, durationInMilliseconds)
        // The toast background takes the theme's colorPrimary, and the platform message TextView
        // inside the toast takes colorAccent.
        toast.setGravity(Gravity.BOTTOM, 0, 0)
        toast.view!!.setBackgroundColor(
            UtilGraphic.getAttributeColor(
                context,
                R.attr.colorPrimary
            )
        )
        val text = toast.view!!.findViewById<TextView>(android.R.id.message)
        text.setTextColor(UtilGraphic.getAttributeColor(context, R.attr.colorAccent))
        toast.show()
    }
}
