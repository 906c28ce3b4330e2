/*
 * Opens the delete confirmation dialog and passes it the selection counter text, such as 3/10,
 * along with a confirm listener that does the deleting.
 */
package com.cynoto.toweb

import android.view.View
import android.widget.TextView

import com.cynoto.toweb.utils.UtilGraphic

internal class FileDeleteSelectedListener(val manager: ActivityFileManager) : View.OnClickListener {

    override fun onClick(view: View) {
        UtilGraphic.showDialogDelete(manager, manager.findViewById<TextView>(R.id.activity_file_manager_tv_selection_counter).text.toString(), FileDeleteSelectedConfirmListener(this), null)
    }
}
