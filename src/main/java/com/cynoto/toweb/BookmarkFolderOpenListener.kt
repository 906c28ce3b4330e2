package com.cynoto.toweb

import android.view.View
import java.io.File

/**
 * For the folder item View
 * OnClick: opens the folder
 */
internal class BookmarkFolderOpenListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val currentFile: File
) : View.OnClickListener {
  override fun onClick(v: View) {
    // Lists the contents of the tapped folder.
    adapter.activity.getDir(currentFile)
  }
}
