/*
 * Runs when deletion of the selection is confirmed. It treats each selected index as an index into
 * the folder's listFiles() result and deletes that entry recursively, then leaves through the
 * activity's back handling.
 */
package com.cynoto.toweb

import android.view.View
import com.cynoto.toweb.utils.UtilStorage

internal class FileDeleteSelectedConfirmListener(private val parent: FileDeleteSelectedListener)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        val activity = parent.manager
        for (i in activity.isSelected.size - 1 downTo 0) {
            if (activity.isSelected[i]) {
                val files = activity.folder.listFiles()
                if (files != null) UtilStorage.recursiveDelete(
                    activity,
                    files[i]
                )
            }
        }
        activity.onBackPressed()
    }

}
