/*
 * Handles a tap on a file row. A folder opens inside the file manager through the activity's
 * getDir. A file goes to another app in a view intent, typed by the MIME type of its extension.
 */
package com.cynoto.toweb

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.util.Locale

class FileOpenListener(private val adapter: ActivityFileManager.AdapterFileManager,
                              private val position: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (adapter.files!![position]!!.isDirectory) {
            adapter.activity.getDir(adapter.files!![position]!!)
        } else if (adapter.files!![position]!!.isFile) {
            val intent: Intent?
            val uri = Uri.fromFile(adapter.files!![position])
            val mime = MimeTypeMap.getSingleton()
            // The extension is lowercased, so PHOTO.JPG is looked up as jpg. An extension the MIME
            // map doesn't know gives null, and the tap then does nothing.
            val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT)
            var type = mime.getMimeTypeFromExtension(ext)
            if (type == null) {
                return
            } else {
                intent = Intent(Intent.ACTION_VIEW)
                // From API 24 the file is offered as a FileProvider content URI under package name
                // plus .provider, with read permission granted, because raw file URIs may not be
                // exposed to other apps there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val cUri = FileProvider.getUriForFile(
                        adapter.activity,
                        adapter.activity.packageName + ".provider",
                        adapter.files!![position]!!
                    )
                    intent.setDataAndType(cUri, type)
                } else {
                    intent.setDataAndType(Uri.fromFile(adapter.files!![position]), type)
                }
                // The activity is started only if some app can handle the intent; otherwise the
                // tap is ignored.
                if (intent.resolveActivity(adapter.activity.packageManager) != null) {
                    adapter.activity.startActivity(intent)
                }
            }
        }
    }

}
