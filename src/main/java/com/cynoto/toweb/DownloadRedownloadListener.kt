/*
 * Restarts a download from scratch: deletes its file, cancels its notification, marks it in
 * process in the stored list and starts the download service, then ends editing and rebinds the
 * list.
 */
package com.cynoto.toweb

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View

import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences

internal class DownloadRedownloadListener(private val adapter: ActivityDownloads.AdapterDownloads, private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // The service is stopped first if it is working on this entry or a later one; it is
        // started again after the list is saved.
        if (ServiceDownloads.isWorking && position <= ServiceDownloads.position) adapter.activity.stopService(
            Intent(
                adapter.activity,
                ServiceDownloads::class.java
            )
        )
        val downloads = UtilDataPreferences.downloads(adapter.activity, null)
        downloads[position].file.delete()
        val nm =
            adapter.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        nm?.cancel(downloads[position].idNotification)
        // The reset state is saved before the service starts; on Android O and later a foreground
        // start is required.
        downloads[position].state = ItemDownload.STATE_IN_PROCESS
        UtilDataPreferences.downloads(adapter.activity, downloads)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adapter.activity.startForegroundService(
                Intent(
                    adapter.activity,
                    ServiceDownloads::class.java
                )
            )
        } else {
            adapter.activity.startService(Intent(adapter.activity, ServiceDownloads::class.java))
        }
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
    }

}
