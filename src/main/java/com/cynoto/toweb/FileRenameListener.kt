/*
 * Applies a rename from the row's name field. The file keeps its parent folder. On success the
 * adapter's entry is replaced, the media scanner is given both the old and new paths, and rename
 * mode ends.
 */
package com.cynoto.toweb

import android.media.MediaScannerConnection
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File

class FileRenameListener(private val adapter: ActivityFileManager.AdapterFileManager,
                            private val imm: InputMethodManager?,
                            private val holder: ActivityFileManager.AdapterFileManager.ViewHolder,
                            private val position: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        imm?.hideSoftInputFromWindow(holder.etFilename.windowToken, 0)
        // Captured first, because the list entry is replaced after a successful rename.
        val oldPath = adapter.files!![position]!!.absolutePath
        val renamed = File(adapter.files!![position]!!.parentFile, holder.etFilename.text.toString())
        // If renameTo returns false, nothing changes and the row stays in rename mode with the
        // typed name.
        if ((adapter.files!![position]!!.renameTo(renamed))) {
            adapter.files!![position] = renamed
            MediaScannerConnection.scanFile(adapter.activity.applicationContext,
                arrayOf(oldPath, adapter.files!![position]!!.absolutePath), null, null)
            adapter.activity.positionEditingElement = -1
            adapter.notifyDataSetChanged()
        }
    }

}
