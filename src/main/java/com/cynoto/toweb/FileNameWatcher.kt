/*
 * Checks a name as it is typed into a row's name field. The row's OK button is enabled only when
 * the text is non-empty and no other file in the adapter's list has exactly that name.
 */
package com.cynoto.toweb

import android.text.Editable
import android.text.TextWatcher

class FileNameWatcher(private val adapter: ActivityFileManager.AdapterFileManager,
                          private val position: Int,
                          private val holder: ActivityFileManager.AdapterFileManager.ViewHolder)  : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        // For example, with files a and b and row a being edited, typing b disables OK, while
        // typing a keeps it enabled.
        var isTaken = false
        for (file in adapter.files!!) {
            if (file!!.name == s.toString()) {
                isTaken = true
            }
        }
        // keeping the file's current name is allowed
        if (s.toString() == adapter.files!![position]!!.name) isTaken = false
        holder.vOk.isEnabled = (s.toString().isNotEmpty() && !isTaken)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {  }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {  }

}
