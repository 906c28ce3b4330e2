package com.cynoto.toweb

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 *  For web-link item
 * Onclick: hides the keyboard and cancels editing of the web-link item
 */
internal class BookmarkLinkCancelListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val holder: ActivityBookmarks.Adapter.ViewHolderLink
) : View.OnClickListener {
  override fun onClick(v: View) {
    // Either field may hold focus, so the keyboard is hidden for both title and URL.
    val imm = adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    imm?.hideSoftInputFromWindow(holder.etTitle.windowToken, 0)
    imm?.hideSoftInputFromWindow(holder.etUrl.windowToken, 0)
    // Nothing is written here; clearing editingFile only ends edit mode.
    adapter.activity.editingFile = null
    adapter.notifyDataSetChanged()
  }
}
