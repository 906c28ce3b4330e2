package com.cynoto.toweb

import android.content.DialogInterface

/**
 *  When the dialog is closed, reload the current folder
 */
internal class BookmarkDeleteDialogDismissListener(
  private val adapter: ActivityBookmarks.Adapter
) : DialogInterface.OnDismissListener {
  override fun onDismiss(d: DialogInterface) {
    // Lists the current folder again so deleted entries drop out of the list.
    adapter.activity.getDir(adapter.activity.currentFolder)
  }
}
