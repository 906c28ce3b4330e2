/*
 * Binds the tab list shared through ActivityMain to RecyclerView cards and takes drag and swipe
 * gestures through the ItemTouchHelperAdapter contract. Each card shows a numbered title, load
 * progress, a snapshot and a favicon; a tap selects the tab, while the close button or a swipe
 * closes it through ActivityMain. A move reorders tabs in place, keeps positionTab on the same
 * selected tab, saves the list, then notifies the adapter.
 */
package com.cynoto.toweb.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.ActivityMain.Companion.positionTab
import com.cynoto.toweb.ActivityMain.Companion.tabs
import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.R
import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.utils.UtilGraphic.getBitmapForVisibleRegionOfView
import com.cynoto.toweb.utils.UtilTabs.savedTabs

class AdapterRecyclerViewTabs(private val scrBrowser: ActivityMain) : RecyclerView.Adapter<AdapterRecyclerViewTabs.ViewHolder>(),
        CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperAdapter {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_tab, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listeners capture the bound position, so they act on whatever tab holds that index
        // when clicked.
        holder.itemView.setOnClickListener { scrBrowser.selectTab(position); scrBrowser.hideTabs(null) }
        holder.ibClose.setOnClickListener { scrBrowser.closeTab(position, true) }
        holder.tv.text = "${position + 1}. ${tabs[position].publicTitle}"
        // A finished load (100) shows as an empty bar rather than a full one.
        holder.pb.progress = if (tabs[position].progress == 100) 0 else tabs[position].progress
        // The preview is a snapshot of the tab itself while its WebView is visible, otherwise of
        // the main layout view as_main_l.
        holder.ivContent.setImageBitmap(getBitmapForVisibleRegionOfView(
                if (tabs[position].isVisibleWebView) tabs[position] else scrBrowser.findViewById<View>(R.id.as_main_l))
        )
        if (position == positionTab) holder.itemView.setBackgroundResource(R.drawable.bcg_white_rect_border)
        else holder.itemView.setBackgroundResource(R.drawable.bcg_gray_rect_border)
        if (tabs[position].favicon != null) {
            holder.ivFavicon.visibility = View.VISIBLE
            holder.ivFavicon.setImageBitmap(tabs[position].favicon)
        } else {
            holder.ivFavicon.visibility = View.INVISIBLE
        }
    }

    override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {
        scrBrowser.closeTab(position, true)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // removeAt returns the removed tab, which is reinserted at toPosition; for example, moving
        // index 1 to 3 in [A,B,C,D] gives [A,C,D,B].
        tabs.add(toPosition, tabs.removeAt(fromPosition))
        // Worked example: with positionTab 2, moving tab 4 to index 1 makes positionTab 3, and
        // moving tab 0 to index 3 makes it 1.
        if (positionTab == fromPosition) positionTab = toPosition
        else {
            //выбранная вкладка сдвигается вслед за перемещённой
            if (toPosition <= positionTab && fromPosition > positionTab) positionTab++
            else if (fromPosition < positionTab && toPosition >= positionTab) positionTab--
        }
        // The list is saved on every single move step of a drag.
        savedTabs(scrBrowser, tabs)
        notifyItemMoved(fromPosition, toPosition)
        // Rebinding both ends refreshes their numbered titles and the positions their listeners
        // captured.
        notifyItemChanged(fromPosition)
        notifyItemChanged(toPosition)
        return true
    }

    override fun getItemCount(): Int {
        return tabs.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperViewHolder {
        var ivFavicon: ImageView = view.findViewById(R.id.item_tab_iv_favicon)
        var ivContent: ImageView = view.findViewById(R.id.item_tab_iv_content)
        var ibClose: ImageButton = view.findViewById(R.id.item_tab_ib_close)
        var tv: TextView = view.findViewById(R.id.item_tab_tv)
        var pb: ProgressBar = view.findViewById(R.id.item_tab_pb_progress)

        override fun onItemSelected() {}

        override fun onItemClear() {}
    }
}
