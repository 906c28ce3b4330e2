/*
 * Opens an info dialog for a download. It first ends any edit and hides the keyboard, then fills
 * three rows of the dialog layout with the decoded download URL, the decoded page URL and the
 * file's absolute path. Tapping a row copies its value to the clipboard, labelled with that row's
 * string resource, and shows the value in a toast. The dialog is titled with the file name and
 * placed at the bottom of the screen.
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

import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataText

internal class DownloadInfoListener(private val adapter: ActivityDownloads.AdapterDownloads, private val imm: InputMethodManager?, private val holder: ActivityDownloads.AdapterDownloads.ViewHolderItem, private val item: ItemDownload) : View.OnClickListener {
    override fun onClick(view: View) {
        imm?.hideSoftInputFromWindow(holder.acetFilename.windowToken, 0)
        // Editing ends before the dialog opens, so the row underneath is no longer in edit mode.
        adapter.activity.positionEditingElement = -1
        adapter.notifyDataSetChanged()
        val dialogView =
            adapter.activity.layoutInflater.inflate(R.layout.dialog_content_info, null)
        val tv1 = dialogView.findViewById<TextView>(R.id.dialog_content_info_tv_1)
        // Both the shown and the copied URL go through UtilDataText.decodeURL, so the clipboard
        // receives the decoded text rather than the raw item.url.
        tv1.text = adapter.activity.resources.getText(R.string.url).toString() + ": " + UtilDataText.decodeURL(
            item.url
        )
        dialogView.findViewById<View>(R.id.dialog_content_info_tv_1)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // If the clipboard service is null nothing is copied, but the toast still
                    // shows.
                    val cm =
                        adapter.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    cm?.setPrimaryClip(
                        ClipData.newPlainText(
                            adapter.activity.resources.getText(R.string.url),
                            UtilDataText.decodeURL(item.url)
                        )
                    )
                    UtilDataText.showToast(adapter.activity, UtilDataText.decodeURL(item.url), Toast.LENGTH_SHORT)
                }
            })
        val tv2 = dialogView.findViewById<TextView>(R.id.dialog_content_info_tv_2)
        tv2.text = adapter.activity.resources.getString(R.string.url_page) + ": " + UtilDataText.decodeURL(
            item.urlPage
        )
        // The second and third rows are set visible here; the first is left at its layout
        // visibility.
        dialogView.findViewById<View>(R.id.dialog_content_info_tv_2).visibility = View.VISIBLE
        dialogView.findViewById<View>(R.id.dialog_content_info_tv_2)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val cm =
                        adapter.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    cm?.setPrimaryClip(
                        ClipData.newPlainText(
                            adapter.activity.resources.getText(R.string.url_page),
                            UtilDataText.decodeURL(item.urlPage)
                        )
                    )
                    UtilDataText.showToast(adapter.activity, UtilDataText.decodeURL(item.urlPage), Toast.LENGTH_SHORT)
                }
            })
        val tv3 = dialogView.findViewById<TextView>(R.id.dialog_content_info_tv_3)
        // The path row shows the file's absolute path as is, with no decoding.
        tv3.text = adapter.activity.resources.getString(R.string.path) + ": " + item.file.absolutePath
        dialogView.findViewById<View>(R.id.dialog_content_info_tv_3).visibility = View.VISIBLE
        dialogView.findViewById<View>(R.id.dialog_content_info_tv_3)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val cm =
                        adapter.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    cm?.setPrimaryClip(
                        ClipData.newPlainText(
                            adapter.activity.resources.getText(R.string.path),
                            item.file.absolutePath
                        )
                    )
                    UtilDataText.showToast(adapter.activity, item.file.absolutePath, Toast.LENGTH_SHORT)
                }
            })
        val dialog =
            AlertDialog.Builder(adapter.activity).setTitle(item.file.name).setView(dialogView)
                .create()
        // The window's attributes are read, given bottom gravity and assigned back so the window
        // applies them; with no window the dialog keeps its default placement.
        if (dialog.window != null) {
            val wlp = dialog.window!!.attributes
            wlp.gravity = Gravity.BOTTOM
            dialog.window!!.attributes = wlp
        }
        dialog.show()
    }

}
