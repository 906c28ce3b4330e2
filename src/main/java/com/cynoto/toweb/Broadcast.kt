/*
 * Reacts to two kinds of broadcast: network changes and a pause/resume button on a download
 * notification. When the network is up with internet, it reloads every tab in ActivityMain.tabs
 * and starts ServiceDownloads unless that service reports it is already working. For the
 * notification button, a download's state lives in the downloads SharedPreferences under "state"
 * plus its position, and the button flips it between in process and paused. Its notification id
 * lives under "idNotification" plus the same position.
 */
package com.cynoto.toweb

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilNetwork

class Broadcast : BroadcastReceiver() {

    companion object {

        /**
         * Shared by the receiver and other callers. Each tab is reloaded with false, then the
         * download service is started only if its isWorking flag is clear, so an already running
         * service is not started again.
         */
        fun onConnect(context: Context) {
            for (tab in ActivityMain.tabs) {
                tab.publicReload(false)
            }

            if (!ServiceDownloads.isWorking) {
                // From Android O on, an app in the background cannot use startService, so
                // startForegroundService is used, and the service must then call startForeground.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(Intent(context, ServiceDownloads::class.java))
                } else {
                    context.startService(Intent(context, ServiceDownloads::class.java))
                }
            }
        }

    }

    override fun onReceive(context: Context?, intent: Intent?) {

        // The intent is force-unwrapped, so a null intent throws here; one without an action is
        // ignored.
        if (intent!!.action != null) {

            if (intent.action.equals(ConnectivityManager.CONNECTIVITY_ACTION, true)
                || intent.action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION, true)
                || intent.action.equals(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION,
                    true
                )
            ) {
                // Only connecting counts: when this check fails, as on a disconnect, nothing
                // happens.
                if (UtilNetwork.isConnectedToINTERNET(context!!)) {
                    onConnect(context)
                }
            }

            /**
             * Manejo del control de descargas desde el centro de notificaciones (pausar - reanudar)
             *
             */
            if (intent.action.equals(App.ACTION_DOWNLOAD_NOTIFICATION_BUTTON, true)) {
                // The key is built from the position extra, e.g. position 3 gives "state3"; a
                // missing extra gives "state-1". An unset state reads as 0, and completed
                // downloads are left alone.
                if (context!!.getSharedPreferences(UtilDataPreferences.PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE).getInt(
                        "state" + intent.getIntExtra("position", -1),
                        0
                    ) !=
                    ItemDownload.STATE_COMPLETED
                ) {
                    // An in-process download is only marked paused. In any other state, the
                    // download's notification is cancelled first (its id defaults to 10 when none
                    // is stored), then the download is marked in process.
                    if (context.getSharedPreferences(UtilDataPreferences.PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE).getInt(
                            "state" + intent.getIntExtra("position", -1),
                            0
                        ) ==
                        ItemDownload.STATE_IN_PROCESS
                    ) {
                        context.getSharedPreferences(UtilDataPreferences.PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE).edit()
                            .putInt("state" + intent.getIntExtra("position", -1), ItemDownload.STATE_PAUSE).apply()
                    } else {
                        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(
                            context.getSharedPreferences(UtilDataPreferences.PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE).getInt(
                                "idNotification" + intent.getIntExtra("position", -1),
                                10
                            )
                        )
                        context.getSharedPreferences(UtilDataPreferences.PREFERENCE_DOWNLOADS, Context.MODE_PRIVATE).edit()
                            .putInt("state" + intent.getIntExtra("position", -1), ItemDownload.STATE_IN_PROCESS).apply()
                        // Same guarded start as in onConnect, so resuming while the service runs
                        // only changes the stored state.
                        if (!ServiceDownloads.isWorking) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                context.startForegroundService(
                                    Intent(
                                        context,
                                        ServiceDownloads::class.java
                                    )
                                )
                            } else {
                                context.startService(Intent(context, ServiceDownloads::class.java))
                            }
                        }
                    }
                }
            }

        }
    }
}
