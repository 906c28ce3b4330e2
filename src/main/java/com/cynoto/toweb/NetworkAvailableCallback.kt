/*
 * When a network becomes available, runs Broadcast.onConnect for the main activity, moved onto the
 * UI thread because the connectivity service delivers this callback on its own thread.
 */
package com.cynoto.toweb

import android.net.ConnectivityManager
import android.net.Network

class NetworkAvailableCallback(private val main: ActivityMain) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        main.runOnUiThread {
            Broadcast.onConnect(main)
        }
    }
}
