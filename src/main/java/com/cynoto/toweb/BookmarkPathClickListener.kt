package com.cynoto.toweb

import android.view.View

/**
 * OnClick: opens the folder of the clicked path element
 */
internal class BookmarkPathClickListener(
  private val path: ActivityBookmarks.AdapterPath,
  private val position: Int
) : View.OnClickListener {
  override fun onClick(v: View) {
    // position indexes files, so it must match the path element shown.
    path.activity.getDir(
      path.files[position]
    )
  }
}
