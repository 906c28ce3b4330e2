/*
 * Renames a download's file to the name typed in its row. The download's notification is cancelled
 * first; after a successful rename the stored list gets the new file, the media scanner is told
 * about both the old and new paths, and editing ends.
 */
package com.cynoto.toweb

import android.app.NotificationManager
import android.content.Context
import android.media.MediaScannerConnection
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences

import java.io.File

internal class DownloadRenameListener(private val adapter: ActivityDownloads.AdapterDownloads, private val imm: InputMethodManager?, private val holder: ActivityDownloads.AdapterDownloads.ViewHolderItem, private val item: ItemDownload, private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        imm?.hideSoftInputFromWindow(holder.acetFilename.windowToken, 0)
        val downloads = UtilDataPreferences.downloads(adapter.activity, null)
        val nm =
            adapter.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        nm?.cancel(item.idNotification)
        val oldPath = item.file.absolutePath
        // If renameTo fails, nothing is saved and the row stays in edit mode with the keyboard
        // hidden.
        if (holder.acetFilename.text != null && item.file.renameTo(
                File(
                    item.file.parent,
                    holder.acetFilename.text.toString()
                )
            )
        ) {
            // The new path goes into a freshly loaded list at this position, not into item, and
            // that list is saved.
            downloads[position].file =
                File(item.file.parent, holder.acetFilename.text.toString())
            UtilDataPreferences.downloads(adapter.activity, downloads)
            MediaScannerConnection.scanFile(
                adapter.activity.applicationContext, arrayOf(
                    oldPath,
                    downloads[position].file.absolutePath
                ), null, null
            )
            adapter.activity.positionEditingElement = -1
            adapter.notifyDataSetChanged()
        }
    }
}
