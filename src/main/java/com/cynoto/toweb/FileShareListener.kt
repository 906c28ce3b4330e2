/*
 * Shares one file through the system chooser. It hides the keyboard, builds a send intent typed
 * from the file's extension and attaches the file as a stream. Whether or not sharing happens, it
 * then ends rename mode and redraws the list.
 */
package com.cynoto.toweb

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.util.Locale

class FileShareListener(private val adapter: ActivityFileManager.AdapterFileManager,
                           private val imm: InputMethodManager?,
                           private val holder: ActivityFileManager.AdapterFileManager.ViewHolder,
                           private val position: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        imm?.hideSoftInputFromWindow(holder.etFilename.windowToken, 0)
        var intent: Intent?
        val uri = Uri.fromFile(adapter.files!![position])
        val mime = MimeTypeMap.getSingleton()
        val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT)
        // An extension with no known MIME type skips sharing entirely, but the list is still reset
        // below.
        var type = mime.getMimeTypeFromExtension(ext)
        if (type != null) {
            intent = Intent(Intent.ACTION_SEND)
            intent.type = type
            // From API 24 the stream is a FileProvider content URI with read permission granted,
            // since raw file URIs may not leave the app there. Older versions send the file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(adapter.activity, adapter.activity.packageName + ".provider", adapter.files!![position]!!))
            } else intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(adapter.files!![position]))
            // The chooser, titled with the file name, is what gets resolved and started.
            intent = Intent.createChooser(intent, adapter.files!![position]!!.name)
            if (intent.resolveActivity(adapter.activity.packageManager) != null) {
                adapter.activity.startActivity(intent)
            }
        }
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
    }

}
