package com.cynoto.toweb

import android.text.Editable
import android.text.TextWatcher

import com.cynoto.toweb.items.ItemDownload

/**
 * Checks the new name typed for a download on every change and toggles the row's OK button
 * accordingly.
 */
class DownloadNameWatcher(private val item: ItemDownload, private val holder: ActivityDownloads.AdapterDownloads.ViewHolderItem) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        // OK is enabled only for a non-empty name not used by another file in the same folder
        var exists = false
        if (item.file.parentFile != null) {
            // Files are listed from disk on each change; a missing parent or a null listing counts
            // as no clash.
            val files = item.file.parentFile!!.listFiles()
            if (files != null) for (file in files) if (file.name == s.toString()) exists =
                true
        }
        // Example: when renaming a.pdf, typing a.pdf keeps OK enabled, while typing b.pdf when
        // b.pdf exists disables it.
        if (s.toString() == item.file.name) exists = false
        holder.vOk.isEnabled = !(s.toString().length == 0 || exists)
    }
}
