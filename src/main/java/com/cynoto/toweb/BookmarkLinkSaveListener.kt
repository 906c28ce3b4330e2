/*
 * Saves an edited link row: the typed title and URL are copied into the bookmark item, which is
 * serialized with toJSON and written over its file, then editing ends and the list rebinds.
 */
package com.cynoto.toweb

import android.view.View
import android.view.inputmethod.InputMethodManager
import com.cynoto.toweb.items.ItemBookmark
import com.cynoto.toweb.utils.UtilStorage
import java.io.File

/**
 *  Item View
 *  Onclick: update currentFile with new information
 */
internal class BookmarkLinkSaveListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val imm: InputMethodManager?,
  private val holder: ActivityBookmarks.Adapter.ViewHolderLink,
  private val item: ItemBookmark,
  private val currentFile: File
) : View.OnClickListener {
  override fun onClick(v: View) {
    if (imm != null) {
      imm.hideSoftInputFromWindow(holder.etTitle.windowToken, 0)
      imm.hideSoftInputFromWindow(holder.etUrl.windowToken, 0)
    }
    // The item is updated in place before writing, so the object bound to this row already holds
    // the new values.
    item.title = holder.etTitle.text.toString()
    item.url = holder.etUrl.text.toString()
    UtilStorage.writeTextToFile(currentFile, item.toJSON())
    adapter.activity.editingFile = null
    adapter.notifyDataSetChanged()
  }
}
