package com.cynoto.toweb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.cynoto.toweb.items.ItemBookmark

/**
 * For the link item View
 * OnClick: opens the link in ActivityMain when no tabs are open, otherwise returns it as the result
 */
internal class BookmarkLinkOpenListener(
  private val adapter: ActivityBookmarks.Adapter,
  private val item: ItemBookmark
) : View.OnClickListener {
  override fun onClick(v: View) {
    // With no tabs, ActivityMain is started with a VIEW intent; otherwise the URL is returned
    // under "url".
    if (ActivityMain.tabs.isEmpty()) {
      val mIntent = Intent(adapter.activity, ActivityMain::class.java)
      mIntent.action = Intent.ACTION_VIEW
      mIntent.data = Uri.parse(item.url)
      // SINGLE_TOP reuses ActivityMain when it is already on top.
      mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      adapter.activity.startActivity(mIntent)
    } else {
      val intent = Intent()
      intent.putExtra("url", item.url)
      adapter.activity.setResult(Activity.RESULT_OK, intent)
    }
    // Both branches finish, so the bookmarks screen always closes.
    adapter.activity.finish()
  }
}
