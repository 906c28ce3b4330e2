/*
 * A long click puts a file row into rename mode, but only while no other row is being edited.
 */
package com.cynoto.toweb

import android.view.View

class FileEditListener(private val adapter: ActivityFileManager.AdapterFileManager,
                                       private val position: Int) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        if (adapter.activity.positionEditingElement == -1) {
            adapter.activity.positionEditingElement = position
            adapter.notifyDataSetChanged()
        }
        // Returning true consumes the long click, so no ordinary click follows it.
        return true
    }

}
