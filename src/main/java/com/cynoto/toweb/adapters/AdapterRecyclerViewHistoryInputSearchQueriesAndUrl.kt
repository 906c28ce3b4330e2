/*
 * Shows the stored search history entries whose title or url contains the smart line's text,
 * ignoring case, with the newest first. Tapping a row hands its text to scrBrowser.getSearchURL,
 * and dragging is refused. Swiping a row deletes the matching entry from storage, writes the
 * history back and rebuilds the list from it. The list only follows the smart line when filter is
 * called again.
 */
package com.cynoto.toweb.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.R
import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilDataPreferences

/**
 * Suggestions under the smart line: the search history (queries and addresses)
 * that contains the typed text, newest first.
 */
class AdapterRecyclerViewHistoryInputSearchQueriesAndUrl(
    private val scrBrowser: ActivityMain,
    private val smartLine: EditText
) : RecyclerView.Adapter<AdapterRecyclerViewHistoryInputSearchQueriesAndUrl.ViewHolder>(),
    CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperAdapter {

    /**
     * Holds the filtered history in display order, so it is the reverse of the stored order;
     * positions from RecyclerView index into this list.
     */
    private var items = ArrayList<ItemSite>()

    init {
        filter()
    }

    fun filter() {
        val text = smartLine.text.toString()
        // An empty smart line matches every entry, because every string contains "". Reversing
        // puts the most recently stored entry at position 0.
        items = ArrayList(UtilDataPreferences.historySearch(scrBrowser, null).filter {
            it.title.contains(text, true) || it.url.contains(text, true)
        }.reversed())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_site, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener {
            // An entry with an empty title is opened by its url instead.
            scrBrowser.getSearchURL(if (item.title.isEmpty()) item.url else item.title)
        }
        // History rows never show a favicon, so it is hidden on every bind.
        holder.ivFavicon.visibility = View.GONE
        holder.tvTitle.visibility = if (item.title.isEmpty()) View.GONE else View.VISIBLE
        holder.tvTitle.text = item.title
        holder.tvUrl.visibility = if (item.url.isEmpty()) View.GONE else View.VISIBLE
        holder.tvUrl.text = item.url
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returning false refuses every drag, so the order stays as filter built it.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean = false

    override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The position only indexes the filtered, reversed list, so the entry is looked up in the
        // full history by equal title and url.
        val removed = items[position]
        val history = UtilDataPreferences.historySearch(scrBrowser, null)
        // Among equal entries only the first in stored order is removed, which is the oldest. If
        // nothing matches, the history is written back unchanged.
        history.indexOfFirst { it.title == removed.title && it.url == removed.url }.let {
            if (it != -1) history.removeAt(it)
        }
        UtilDataPreferences.historySearch(scrBrowser, history)
        // Rebuilding from storage drops the swiped row and calls notifyDataSetChanged for the
        // whole list.
        filter()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivFavicon: ImageView = view.findViewById(R.id.item_site_iv_favicon)
        val tvTitle: TextView = view.findViewById(R.id.item_site_tv_title)
        val tvUrl: TextView = view.findViewById(R.id.item_site_tv_url)
    }
}
