package com.cynoto.toweb

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences

import java.util.Locale

/**
 * Handles a tap on a download row. A completed download whose file exists opens in a viewer app
 * chosen by MIME type, a completed one whose file is gone is queued again, and any other state is
 * forwarded as a broadcast with the row's position.
 */
class DownloadClickListener(
    private val adapter: ActivityDownloads.AdapterDownloads,
    private val item: ItemDownload,
    private val position: Int
) :
    View.OnClickListener {

    override fun onClick(view: View) {
        if (item.state == ItemDownload.STATE_COMPLETED) {
            if (item.file.exists()) {
                val fileExtension: String? = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(item.file).toString())
                // An extension with no known MIME type ends the tap without opening anything.
                val mimeType =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension!!.lowercase(Locale.ROOT)
                    ) ?: return
                val intent = Intent(Intent.ACTION_VIEW)
                // From Android N on, the file is passed as a FileProvider content URI under the
                // authority packageName + ".provider" with read permission granted; older versions
                // use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val uri = FileProvider.getUriForFile(
                        adapter.activity,
                        adapter.activity.packageName + ".provider",
                        item.file
                    )
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.setDataAndType(uri, mimeType)
                } else intent.setDataAndType(Uri.fromFile(item.file), mimeType)
                // Nothing starts when no installed app can handle the type, so startActivity never
                // meets an unresolvable intent.
                if (intent.resolveActivity(adapter.activity.packageManager) != null) adapter.activity.startActivity(
                    intent
                )
            } else {
                when {
                    ServiceDownloads.isWorking -> adapter.activity.stopService(
                        Intent(
                            adapter.activity,
                            ServiceDownloads::class.java
                        )
                    )
                }
                val downloads = UtilDataPreferences.downloads(adapter.activity, null)
                // The file is missing, so re-queue the download
                val file = downloads[position].file
                // Re-queues only if no stale file remains, either because none exists or because
                // it was deleted; if deletion fails nothing changes.
                if (!file.exists() || file.delete()) {
                    downloads[position].state = ItemDownload.STATE_IN_PROCESS
                    // The list is saved before the service starts; on Android O and later it must
                    // be started as a foreground service.
                    UtilDataPreferences.downloads(adapter.activity, downloads)
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> adapter.activity.startForegroundService(
                            Intent(
                                adapter.activity,
                                ServiceDownloads::class.java
                            )
                        )
                        else            -> adapter.activity.startService(
                            Intent(adapter.activity, ServiceDownloads::class.java)
                        )
                    }
                }
            }
        } else {
            // Downloads not yet completed send the same action the notification button uses,
            // carrying this row's position.
            val intent = Intent(adapter.activity, Broadcast::class.java)
            intent.action = App.ACTION_DOWNLOAD_NOTIFICATION_BUTTON
            intent.putExtra("position", position)
            adapter.activity.sendBroadcast(intent)
        }
    }
}
