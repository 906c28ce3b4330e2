/*
 * Shares a download's file through the system chooser. It ends any edit first, derives the MIME
 * type from the file's extension and does nothing if the type is unknown; otherwise it attaches
 * the file as EXTRA_STREAM and starts the chooser if some app can receive it.
 */
package com.cynoto.toweb

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.cynoto.toweb.items.ItemDownload

import java.util.Locale

internal class DownloadShareListener(private val adapter: ActivityDownloads.AdapterDownloads, private val imm: InputMethodManager?, private val holder: ActivityDownloads.AdapterDownloads.ViewHolderItem, private val item: ItemDownload) : View.OnClickListener {
    override fun onClick(view: View) {
        imm?.hideSoftInputFromWindow(holder.acetFilename.windowToken, 0)
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
        val mime = MimeTypeMap.getSingleton()
        // The extension is lowercased so an upper-case name such as FILE.PDF still maps to a type.
        val ext =
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(item.file).toString())
                .lowercase(Locale.ROOT)
        val type = mime.getMimeTypeFromExtension(ext)
        if (type != null) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = type
            // From Android N on the stream is a FileProvider content URI with read permission
            // granted, since plain file URIs may not be passed to other apps there; older versions
            // get a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        adapter.activity,
                        adapter.activity.packageName + ".provider",
                        item.file
                    )
                )
            } else {
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.fromFile(item.file)
                )
            }
            val title = "Share"
            val chooser = Intent.createChooser(intent, title)
            if (chooser.resolveActivity(adapter.activity.packageManager) != null) adapter.activity.startActivity(
                chooser
            )
        }
    }

}
