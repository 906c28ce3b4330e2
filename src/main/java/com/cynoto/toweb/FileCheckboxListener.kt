/*
 * Toggles one row's entry in the activity's shared isSelected array and updates that row's
 * checkbox icon. It then recounts all selections to show or hide the edit panel and its counter,
 * and last asks the activity to update its buttons.
 */
package com.cynoto.toweb

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class FileCheckboxListener(private val adapter: ActivityFileManager.AdapterFileManager,
                                     private val position: Int,
                                     private val holder: ActivityFileManager.AdapterFileManager.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.activity.isSelected[position] = !adapter.activity.isSelected[position]
        holder.ibCheckbox.setImageResource(if (adapter.activity.isSelected[position]) R.drawable.ic_check_box else R.drawable.ic_check_box_blank)
        var amount = 0
        // The count is rebuilt from the whole array on every click, so the panel always follows
        // the array, not a running tally.
        for (i in adapter.activity.isSelected.indices) if (adapter.activity.isSelected[i]) amount++
        if (amount > 0) {
            val linearLayoutPanel =
                adapter.activity.findViewById<LinearLayout>(R.id.activity_file_manager_ll_edit_panel)
            linearLayoutPanel.visibility = View.VISIBLE
            val textView =
                adapter.activity.findViewById<TextView>(R.id.activity_file_manager_tv_selection_counter)
            // Shows selected over total; for example, 3 ticked rows out of 10 give 3/10.
            // FileDeleteSelectedListener reuses this text in its dialog.
            textView.text = "$amount/" + adapter.activity.isSelected.size
        } else {
            val linearLayoutPanel =
                adapter.activity.findViewById<LinearLayout>(R.id.activity_file_manager_ll_edit_panel)
            linearLayoutPanel.visibility = View.GONE
        }
        adapter.activity.setEnabledButtons()
    }

}
