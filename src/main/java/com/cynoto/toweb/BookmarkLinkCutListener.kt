/*
 * Marks a link row as cut: ends any edit, hides the keyboard, stores the file in the activity's
 * cutFile and reveals the activity's paste button.
 */
package com.cynoto.toweb

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import java.io.File

/**
 *  For web-link item
 * Onclick: marks the item for moving and shows the paste button
 */
internal class BookmarkLinkCutListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val holder: ActivityBookmarks.Adapter.ViewHolderLink,
  private val currentFile: File,
  private val position: Int
) : View.OnClickListener {
  override fun onClick(v: View) {
    val imm = adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    if (imm != null) {
      imm.hideSoftInputFromWindow(holder.etTitle.windowToken, 0)
      imm.hideSoftInputFromWindow(holder.etUrl.windowToken, 0)
    }
    adapter.activity.editingFile = null
    adapter.activity.cutFile = currentFile
    // Only the row at this position is rebound; the paste button lives on the activity outside the
    // list, so it is looked up there.
    adapter.notifyItemChanged(position)
    adapter.activity.findViewById<ImageButton>(R.id.activity_bookmarks_ib_paste).visibility =
      View.VISIBLE
  }
}
