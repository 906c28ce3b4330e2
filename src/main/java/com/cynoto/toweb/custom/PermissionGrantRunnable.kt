/*
 * Grants every resource the web page's permission request asked for, with no filtering.
 */
package com.cynoto.toweb.custom

import android.webkit.PermissionRequest

class PermissionGrantRunnable(private val request: PermissionRequest) : Runnable {
    override fun run() {
        request.grant(request.resources)
    }
}
