/*
 * Asks for confirmation, then deletes a download together with its file. The entry is removed from
 * the stored list, the media scanner is pointed at the removed path, the download service is
 * started again, editing ends and the download's notification is cancelled; dismissing the dialog
 * rebinds the list either way.
 */
package com.cynoto.toweb

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilGraphic

internal class DownloadDeleteWithFileListener(private val adapter: ActivityDownloads.AdapterDownloads, private val item: ItemDownload, private val position: Int, private val imm: InputMethodManager?) : View.OnClickListener {
    override fun onClick(view: View) {
        UtilGraphic.showDialogDelete(adapter.activity, item.file.path, object : View.OnClickListener {
            override fun onClick(view: View) {
                // Removing this entry shifts every later position, so the service is stopped if it
                // is working on this entry or a later one; it is started again once the list is
                // saved.
                if (ServiceDownloads.isWorking && position <= ServiceDownloads.position) adapter.activity.stopService(
                    Intent(adapter.activity, ServiceDownloads::class.java)
                )
                val downloads = UtilDataPreferences.downloads(adapter.activity, null)
                downloads[position].file.delete()
                // The notification id is read before removeAt, after which this entry is gone from
                // the list.
                val id = downloads[position].idNotification
                // Scanning a path that no longer exists lets the media store drop its record of
                // the file.
                MediaScannerConnection.scanFile(
                    adapter.activity.applicationContext,
                    arrayOf(downloads[position].file.absolutePath),
                    null,
                    null
                )
                downloads.removeAt(position)
                UtilDataPreferences.downloads(adapter.activity, downloads)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    adapter.activity.startForegroundService(
                        Intent(
                            adapter.activity,
                            ServiceDownloads::class.java
                        )
                    )
                } else {
                    adapter.activity.startService(
                        Intent(
                            adapter.activity,
                            ServiceDownloads::class.java
                        )
                    )
                }
                adapter.activity.positionEditingElement = -1
                val currentFocusView = adapter.activity.currentFocus
                // The keyboard is hidden from whichever view currently has focus, if there is one.
                if (imm != null && currentFocusView != null) imm.hideSoftInputFromWindow(currentFocusView.windowToken, 0)
                adapter.notifyDataSetChanged()
                val nm =
                    adapter.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                nm?.cancel(id)
            }
        }, DialogInterface.OnDismissListener { dialog -> adapter.notifyDataSetChanged() })
    }

}
