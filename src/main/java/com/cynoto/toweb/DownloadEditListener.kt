package com.cynoto.toweb

import android.view.View

/**
 * A long press puts a row into edit mode only when no row is being edited (-1); returning true
 * consumes the press.
 */
internal class DownloadEditListener(private val adapter: ActivityDownloads.AdapterDownloads, private val position: Int) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        if (adapter.activity.positionEditingElement == -1) {
            adapter.activity.positionEditingElement = position
            adapter.notifyDataSetChanged()
        }
        return true
    }

}
