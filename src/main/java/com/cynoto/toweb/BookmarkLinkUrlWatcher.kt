package com.cynoto.toweb

import android.text.Editable
import android.text.TextWatcher
import com.cynoto.toweb.items.ItemBookmark
import java.io.File

/**
 *  OnTextChanged: In the edit text view of web-link item, this view
 *  is shown when a user long presses the bookmark item
 */
class BookmarkLinkUrlWatcher internal constructor(
  private val adapter: ActivityBookmarks.Adapter,
  private val currentFile: File,
  private val holder: ActivityBookmarks.Adapter.ViewHolderLink
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable) {

    // the text is already used by a bookmark
    ItemBookmark.searchInBookmarks(adapter.activity, s.toString())?.let {
      // possible coincidence with self
      if (it.name != currentFile.name) {
        holder.ibOk.isEnabled = false
        // Returning skips the length check below, so OK stays disabled.
        return
      }
    }
    // An empty URL disables OK; the bookmark's own URL is accepted.
    holder.ibOk.isEnabled = s.length > 0
  }
}
