package com.cynoto.toweb

import android.view.View
import com.cynoto.toweb.utils.UtilStorage
import java.io.File

/**
 * For the dismissed item
 * OnClick: Deletes file, or directory with its contents
 */
internal class BookmarkDeleteListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val currentFile: File
) : View.OnClickListener {
  override fun onClick(v: View) {
    // A directory is deleted along with everything inside it, not only when empty.
    UtilStorage.recursiveDelete(adapter.activity, currentFile)
  }
}
