package com.cynoto.toweb

import android.text.Editable
import android.text.TextWatcher
import java.io.File

/**
 *  OnTextChanged: In the edit text view of folder item, this view
 *  is shown when a user long presses the item.
 *  The OK button is enabled only for a non-empty name not used by another file.
 */
class BookmarkFolderNameWatcher internal constructor(
  private val adapter: ActivityBookmarks.Adapter,
  private val currentFile: File,
  private val holder: ActivityBookmarks.Adapter.ViewHolderFolder
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable) {
    var isNameTaken = false
    adapter.filesInCurrentFolder.forEach {
      // Exact, case-sensitive match: "Docs" and "docs" count as different names.
      if (it.name == s.toString()) {
        isNameTaken = true
      }
    }
    // The folder's own name is allowed, so typing the original name back re-enables OK.
    if (s.toString() == currentFile.name) {
      isNameTaken = false
    }
    holder.ibOk.isEnabled = s.toString().isNotEmpty() && !isNameTaken
  }
}
