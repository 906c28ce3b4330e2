package com.cynoto.toweb

import android.view.View
import android.widget.ImageButton

import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences

import java.util.TimerTask

/**
 * Timer task that refreshes the downloads screen on the UI thread from the stored download states.
 */
class DownloadsRefreshTask(
    private val activity: ActivityDownloads,
    private val adapterDownloads: ActivityDownloads.AdapterDownloads
) :
    TimerTask() {

    override fun run() {
        activity.runOnUiThread {
            // Rebinding is skipped while a row is being edited (position not -1), so the rename
            // field is not rebound under the user.
            if (activity.positionEditingElement == -1) adapterDownloads.notifyDataSetChanged()
            // Both buttons are hidden first; pause then shows if any download is in process, and
            // play shows if any is neither completed nor in process, so both can show at once.
            activity.findViewById<ImageButton>(R.id.activity_downloads_ib_all_pause).visibility =
                View.GONE
            activity.findViewById<ImageButton>(R.id.activity_downloads_ib_all_play).visibility = View.GONE
            for (item in UtilDataPreferences.downloads(activity, null)) {
                when {
                    item.state == ItemDownload.STATE_COMPLETED -> {}
                    item.state == ItemDownload.STATE_IN_PROCESS -> activity.findViewById<ImageButton>(R.id.activity_downloads_ib_all_pause).visibility =
                        View.VISIBLE

                    else -> activity.findViewById<ImageButton>(R.id.activity_downloads_ib_all_play).visibility =
                        View.VISIBLE
                }
            }
        }
    }
}
