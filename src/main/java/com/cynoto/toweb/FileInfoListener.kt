/*
 * Shows an info dialog at the bottom of the screen for one file row, with the name as its title
 * and the formatted size as its message. Its path line copies the absolute path to the clipboard
 * and echoes it in a toast. After the dialog is shown, any rename in progress ends and the list is
 * redrawn.
 */
package com.cynoto.toweb

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cynoto.toweb.utils.UtilDataText
import com.cynoto.toweb.utils.UtilStorage

class FileInfoListener(private val adapter: ActivityFileManager.AdapterFileManager,
                             private val imm: InputMethodManager?,
                             private val holder: ActivityFileManager.AdapterFileManager.ViewHolder,
                             private val position: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        imm?.hideSoftInputFromWindow(holder.etFilename.windowToken, 0)
        // Inflated with no parent because the dialog, not a list row, hosts this view.
        val view = adapter.activity.layoutInflater.inflate(R.layout.dialog_content_info, null)
        view.findViewById<TextView>(R.id.dialog_content_info_tv_1).text =
            adapter.activity.resources.getString(R.string.path) + ": " + adapter.files!![position]!!.absolutePath
        // The clip is labelled with the localized word for path. If the clipboard service lookup
        // gives null, only the toast appears.
        view.findViewById<View>(R.id.dialog_content_info_tv_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (adapter.activity
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.setPrimaryClip(
                    ClipData.newPlainText(
                        adapter.activity.resources.getString(R.string.path),
                        adapter.files!![position]!!.absolutePath
                    )
                )
                UtilDataText.showToast(adapter.activity, adapter.files!![position]!!.absolutePath, Toast.LENGTH_SHORT)
            }
        })
        val infoDialog = AlertDialog.Builder(adapter.activity)
            .setTitle(adapter.files!![position]!!.name)
            .setMessage(
                UtilDataText.formatBytesToString(
                    UtilStorage.sizeOfFile(adapter.files!![position]!!)
                )
            )
            .setView(view)
            .create()
        // The layout attributes are fetched, given bottom gravity and set back, because the window
        // applies changes when its attributes are set.
        if (infoDialog.window != null) {
            val wlp = infoDialog.window?.attributes
            wlp?.gravity = Gravity.BOTTOM
            infoDialog.window?.attributes = wlp
        }
        infoDialog.show()
        // Clearing the editing position returns every row to normal mode when the list redraws.
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
    }

}
