/*
 * Shows the user's frequently visited sites, followed by popular sites, as tiles that open their
 * URL in ActivityMain. Each time getItemCount is called, it rebuilds the shared links list from
 * the database and preferences, and onBindViewHolder reads that list by position. A tile shows a
 * cached favicon file named after the URL host when one exists, and otherwise a single letter. The
 * companion function sizes grid columns from the display width.
 */
package com.cynoto.toweb.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.R
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilDataBase
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilGraphic

import java.io.File

class AdapterRecyclerViewFeedLinks(private val context: Context) :
    RecyclerView.Adapter<AdapterRecyclerViewFeedLinks.ViewHolder>() {

    /**
     * Filled only inside getItemCount, so binding depends on RecyclerView having asked for the
     * count first.
     */
    private var links: ArrayList<ItemSite> = ArrayList()

    class ViewHolder(feedView: View) : RecyclerView.ViewHolder(feedView) {
        var ivFavicon: ImageView = feedView.findViewById(R.id.item_link_iv_favicon)
        var tvFavicon: TextView = feedView.findViewById(R.id.item_link_tv_favicon)
        var tvTitle: TextView = feedView.findViewById(R.id.item_link_tv_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_link, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A long press and a tap call loadURL with the same URL and differ only in the second
        // argument, which is true here and false below.
        holder.itemView.setOnLongClickListener {
            (context as ActivityMain).loadURL(links[position].url, true, false)
            true
        }
        holder.itemView.setOnClickListener {
            (context as ActivityMain).loadURL(links[position].url, false, false)
        }

        // The favicon counts as present only if the file "favicon-<host>.png" in cacheDir exists
        // and has more than zero bytes.
        if (File(
                context.cacheDir, "favicon-" + Uri.parse(
                    links[position].url
                ).host + ".png"
            ).exists() &&
            File(
                context.cacheDir, "favicon-" + Uri.parse(
                    links[position].url
                ).host + ".png"
            ).length() > 0
        ) {
            holder.tvFavicon.visibility = View.GONE
            holder.ivFavicon.visibility = View.VISIBLE
            holder.ivFavicon.setImageURI(
                Uri.parse(
                    context.cacheDir.toString() + "/" + "favicon-" + Uri.parse(
                        links[position].url
                    ).host + ".png"
                )
            )
            holder.tvTitle.text = links[position].title
        } else {
            holder.ivFavicon.visibility = View.GONE
            holder.tvFavicon.visibility = View.VISIBLE
            // Without a cached favicon, show the first letter of the title (or of the URL)
            holder.tvFavicon.text = StringBuilder().append(
                if (links[position].title.isNotEmpty()) {
                    var p: String = links[position].title
                    if (p.startsWith("http://") && p.length > 7)
                        p = p.replace("http://".toRegex(), "")
                    else if (p.startsWith("https://") && p.length > 8)
                        p = p.replace("https://".toRegex(), "")
                    p[0]
                } else {
                    // With an empty title, the URL supplies the letter, using the same scheme
                    // rule.
                    var p: String = links[position].url
                    if (p.startsWith("http://") && p.length > 7) {
                        p = p.replace("http://".toRegex(), "")
                    } else if (p.startsWith("https://") && p.length > 8) {
                        p = p.replace("https://".toRegex(), "")
                    }
                    p[0]
                }
            ).toString()

            holder.tvTitle.text = links[position].title
        }
    }

    override fun getItemCount(): Int {
        // When the preference is off, the count is 0 and no tiles appear; otherwise the list is
        // rebuilt from scratch on every call.
        return if (UtilDataPreferences.isFrequentlyVisitedSites(context)) {
            links = ArrayList()
            val items = UtilDataBase.getFrequentlyVisitedSites(context)
            for (item in items) {
                val itemData = ItemSite(item.title, item.url)
                links.add(itemData)
            }
            // Popular sites are appended after the database entries, so frequently visited sites
            // come first.
            links.addAll(UtilDataPreferences.linksPopularSites(context, null))
            links.size
        } else {
            0
        }
    }

    companion object {
        fun getSpanCountForGridLayoutManager(context: Context): Int {
            val windowManager = (context as AppCompatActivity).windowManager
            val display = windowManager.defaultDisplay
            // Integer division drops the remainder, so if dp2px(80) returns 240, a 1000-pixel
            // display gives 4 columns. The context must be an AppCompatActivity for the cast to
            // succeed.
            return display.width / UtilGraphic.dp2px(80)
        }
    }
}
