// Robolectric host gaps: what a device gives and Robolectric's shadows do not.
package com.cynoto.toweb.shadows

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.CookieSyncManager
import android.webkit.WebIconDatabase
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** On a device the icon database is a harmless no-op; Robolectric throws. */
@Implements(WebIconDatabase::class)
class ShadowWebIconDatabase {
    companion object {
        /**
         * One shared instance whose methods all do nothing, so opening, requesting or releasing
         * icons never throws and listeners are never called back.
         */
        private val noOp = object : WebIconDatabase() {
            override fun open(path: String?) {}
            override fun close() {}
            override fun removeAllIcons() {}
            override fun requestIconForPageUrl(url: String?, listener: IconListener?) {}
            override fun bulkRequestIconForPageUrl(cr: ContentResolver?, where: String?, listener: IconListener?) {}
            override fun retainIconForPageUrl(url: String?) {}
            override fun releaseIconForPageUrl(url: String?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): WebIconDatabase = noOp
    }
}

/** On a device a WebView's creation allows CookieSyncManager.getInstance(); Robolectric throws. */
@Implements(CookieSyncManager::class)
class ShadowCookieSyncManagerAfterWebView {
    companion object {
        /**
         * Built once, by reflection, on the first getInstance; every later call returns that same
         * object.
         */
        private val syncManager: CookieSyncManager by lazy { ReflectionHelpers.callConstructor(CookieSyncManager::class.java) }

        @JvmStatic
        @Implementation
        fun getInstance(): CookieSyncManager = syncManager
    }
}

/** A device's WebView parses a file chooser's result (its data, or its clip data); Robolectric has no WebView provider. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            // A cancelled result or a missing intent gives null.
            if (resultCode != Activity.RESULT_OK || data == null) return null
            // A single data Uri takes precedence over clip data; with neither present the result
            // is null.
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
