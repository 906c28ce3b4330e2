/*
 * Hides the keyboard, then renames the edited folder to the typed name inside the activity's
 * current folder.
 */
package com.cynoto.toweb

import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File

/**
 *  For folder item
 * Onclick: On pressing the OK button, renames the file
 */
internal class BookmarkFolderRenameListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val imm: InputMethodManager?,
  private val holder: ActivityBookmarks.Adapter.ViewHolderFolder,
  private val currentFile: File
) : View.OnClickListener {
  override fun onClick(v: View) {
    imm?.hideSoftInputFromWindow(holder.etFilename.windowToken, 0)
    // On success editing ends and the list rebinds; if renameTo returns false, editing stays open
    // so another name can be tried.
    if (File(
        adapter.activity.currentFolder,
        holder.etFilename.text.toString()
      ).let(currentFile::renameTo)
    ) {
      adapter.activity.editingFile = null
      adapter.notifyDataSetChanged()
    }
  }
}
