package com.cynoto.toweb

import android.view.View
import android.widget.TextView

import com.cynoto.toweb.utils.UtilGraphic

internal class ActivityFileManagerOnCreateClosure4(val manager: ActivityFileManager) : View.OnClickListener {

    override fun onClick(view: View) {
        UtilGraphic.showDialogDelete(manager, manager.findViewById<TextView>(R.id.activity_file_manager_tv_selection_counter).text.toString(), ActivityFileManagerOnCreateClosure4x1(this), null)
    }
}
