package com.cynoto.toweb

import android.view.View
import java.io.File

/**
 * For link item View
 * OnLongCLick: starts editing the item if no other item is being edited
 */
internal class BookmarkLinkEditListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val currentFile: File
) : View.OnLongClickListener {
  override fun onLongClick(v: View): Boolean {
    // Only one item can be in edit mode; a long press on another is ignored meanwhile.
    if (adapter.activity.editingFile == null) {
      adapter.activity.editingFile = currentFile
      adapter.notifyDataSetChanged()
    }
    // Always consumes the long press, even when ignored.
    return true
  }
}
