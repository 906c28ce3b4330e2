/*
 * Ends rename mode for a file row: it hides the keyboard opened for the name field, clears the
 * activity's editing position and redraws the whole list.
 */
package com.cynoto.toweb

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class FileCancelEditListener(private val adapter: ActivityFileManager.AdapterFileManager,
                                  private val holder: ActivityFileManager.AdapterFileManager.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        val imm = adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(holder.etFilename.windowToken, 0)

        // -1 means no row is being edited, which is the state FileEditListener checks before a
        // long click may start editing a row.
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
    }

}
