/*
 * Cancel button of a download row in edit mode: hides the keyboard, sets positionEditingElement
 * back to -1 so no row is being edited, and rebinds every row.
 */
package com.cynoto.toweb

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

internal class DownloadCancelEditListener(private val adapter: ActivityDownloads.AdapterDownloads, private val holder: ActivityDownloads.AdapterDownloads.ViewHolderItem) : View.OnClickListener {
    override fun onClick(v: View) {
        val imm =
            adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(holder.acetFilename.windowToken, 0)
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
    }

}
