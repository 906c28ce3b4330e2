package com.cynoto.toweb

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 *  For folder item
 * Onclick: hides the keyboard and cancels editing of the folder item
 */
internal class BookmarkFolderCancelListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val holder: ActivityBookmarks.Adapter.ViewHolderFolder
) : View.OnClickListener {
  override fun onClick(v: View) {
    // The service may be null, in which case only the keyboard step is skipped.
    val imm = adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.hideSoftInputFromWindow(holder.etFilename.windowToken, 0)
    // Clearing editingFile and rebinding every row returns the item to its normal view.
    adapter.activity.editingFile = null
    adapter.notifyDataSetChanged()
  }
}
