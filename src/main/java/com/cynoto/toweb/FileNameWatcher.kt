package com.cynoto.toweb

import android.text.Editable
import android.text.TextWatcher

class FileNameWatcher(private val adapter: ActivityFileManager.AdapterFileManager,
                          private val position: Int,
                          private val holder: ActivityFileManager.AdapterFileManager.ViewHolder)  : TextWatcher {

    override fun afterTextChanged(p0: Editable) {
        var isExits = false
        for (i in adapter.files!!) {
            if (i!!.name == p0.toString()) {
                isExits = true
            }
        }
        // keeping the file's current name is allowed
        if (p0.toString() == adapter.files!![position]!!.name) isExits = false
        holder.vOk.isEnabled = (p0.toString().isNotEmpty() && !isExits)
    }

    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {  }

    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {  }

}
