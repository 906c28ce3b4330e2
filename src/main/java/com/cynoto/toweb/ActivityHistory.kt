/*
 * Shows the stored list of visited sites, lets the user swipe an entry away, tap one to return its
 * url to the caller, or open a dialog that wipes chosen browsing data. The activity builds
 * AdapterHistory, which loads the list from UtilDataPreferences, and wires it to an
 * ItemTouchHelper so swipes reach onItemDismiss, which writes the shortened list back. A Timer
 * started in onCreate polls the stored list every second and swaps it into the adapter when its
 * size changes; onDestroy cancels it. The clear dialog keeps its checkbox states in a separate
 * preference file and, on OK, wipes the chosen data and closes the screen.
 */
package com.cynoto.toweb

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewDatabase
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.items.ItemSite
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText
import com.cynoto.toweb.utils.UtilNetwork
import com.cynoto.toweb.utils.UtilStorage

import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class ActivityHistory : AppCompatActivity() {

    /**
     * One Timer per activity; its background thread keeps firing until cancel() in onDestroy, so
     * it must not outlive the screen.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this), this)
        val adapterHistory = AdapterHistory()
        findViewById<RecyclerView>(R.id.activity_history_rv).adapter = adapterHistory
        findViewById<RecyclerView>(R.id.activity_history_rv).setHasFixedSize(true)
        // The adapter is passed as the ItemTouchHelperAdapter, so a swipe on a row ends up in
        // AdapterHistory.onItemDismiss.
        val callback = CustomItemTouchHelperDragNDropAndSwipe.SimpleItemTouchHelperCallback(adapterHistory, false, true)
        ItemTouchHelper(callback).attachToRecyclerView(findViewById(R.id.activity_history_rv))
        findViewById<ImageButton>(R.id.activity_history_ib_clear).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                // Sums the internal cache and every external cache directory, the same set that
                // option 4 deletes, so the label shows what will be freed.
                var size: Long = UtilStorage.sizeOfFile(cacheDir)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    for (file in externalCacheDirs)
                        size += UtilStorage.sizeOfFile(file)
                } else if (externalCacheDir != null) {

                    size += UtilStorage.sizeOfFile(externalCacheDir!!)
                }
                val items = resources.getStringArray(R.array.clear_options)
                // Indexes 0, 1 and 4 must line up with the order handled in the OK button; passing
                // null to these helpers reads the stored list rather than replacing it.
                items[0] += " (" + UtilDataPreferences.downloads(this@ActivityHistory, null).size + ")"
                items[1] += " (${UtilDataPreferences.historySites(this@ActivityHistory, null).size} sites, ${UtilDataPreferences.historySearch(this@ActivityHistory, null).size} search queries)"
                items[4] += " (" + UtilDataText.formatBytesToString(size) + ")"
                // Restore the last checked state of each clear option
                val checkedOptions = BooleanArray(items.size)
                // Each option's state is stored under its index as the key ("0" to "4"),
                // defaulting to unchecked.
                for (i in checkedOptions.indices) checkedOptions[i] = getSharedPreferences(UtilDataPreferences.PREFERENCE_CLEAR_OPTIONS, Context.MODE_PRIVATE).getBoolean("" + i, false)
                AlertDialog.Builder(this@ActivityHistory)
                    .setMultiChoiceItems(items, checkedOptions, object : DialogInterface.OnMultiChoiceClickListener {

                        override fun onClick(dialog: DialogInterface, i: Int, isChecked: Boolean) {

                            checkedOptions[i] = isChecked
                            // Saved at once, so the choices are remembered even if the dialog is
                            // cancelled.
                            getSharedPreferences(UtilDataPreferences.PREFERENCE_CLEAR_OPTIONS, Context.MODE_PRIVATE).edit().putBoolean("" + i, isChecked).apply()
                        }
                    }).setTitle(R.string.clear)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        // Option order: downloads, history, cookies, form data, cache
                        for (i in checkedOptions.indices)
                            if (checkedOptions[i]) {
                                if (i == 0)
                                    // Passing an empty list overwrites the stored downloads with
                                    // nothing.
                                    UtilDataPreferences.downloads(this@ActivityHistory, ArrayList<ItemDownload>())
                                else if (i == 1) {
                                    UtilDataPreferences.historySites(this@ActivityHistory, ArrayList<ItemSite>())
                                    UtilDataPreferences.historySearch(this@ActivityHistory, ArrayList<ItemSite>())
                                } else if (i == 2)
                                    UtilNetwork.clearCookies(this@ActivityHistory)
                                else if (i == 3) {
                                    // Clears form data through a throwaway WebView and through the
                                    // shared WebViewDatabase.
                                    WebView(applicationContext).clearFormData()
                                    WebViewDatabase.getInstance(applicationContext).clearFormData()
                                } else if (i == 4) {
                                    UtilStorage.recursiveDelete(this@ActivityHistory, cacheDir)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        for (file in externalCacheDirs) {
                                            UtilStorage.recursiveDelete(this@ActivityHistory, file)
                                        }
                                    } else if (externalCacheDir != null) {
                                        UtilStorage.recursiveDelete(this@ActivityHistory, externalCacheDir!!)
                                    }
                                }
                            }
                        dialog.dismiss()
                        // No result is set here, so the caller receives no url after a clear.
                        finish()
                    }.setNegativeButton(android.R.string.cancel, null).create().show()

            }
        })
        // Poll every second and reload the list if the stored history changed
        timer.schedule(object : TimerTask() {

            override fun run() {

                // Timer tasks run on the timer thread, so the adapter is only read and changed on
                // the UI thread.
                runOnUiThread {
                    // Only the counts are compared: a new visit that grows the list from 5 to 6
                    // triggers a reload, but an edit that keeps 5 entries does not.
                    if (adapterHistory.history.size != UtilDataPreferences.historySites(this@ActivityHistory, null).size) {
                        adapterHistory.history = UtilDataPreferences.historySites(this@ActivityHistory, null)
                        adapterHistory.notifyDataSetChanged()
                    }
                }
            }
        }, 0, 1000)
    }

    override fun onDestroy() {

        // Stops further polling before the activity is torn down.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored.
     */
    fun back(v: View?) {

        onBackPressed()
    }

    inner class AdapterHistory : RecyclerView.Adapter<AdapterHistory.ViewHolderItem>(), CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperAdapter {

        /**
         * Loaded once when the adapter is built; afterwards it is replaced whole by the polling
         * task or shrunk by swipes.
         */
        var history: ArrayList<ItemSite> = UtilDataPreferences.historySites(this@ActivityHistory, null)

        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {

            // Returning false refuses every drag, so the list order stays fixed.
            return false
        }

        override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {

            // Persisting right after the removal keeps the stored size equal to the adapter's, so
            // the polling task does not reload over the animation.
            history.removeAt(position)
            UtilDataPreferences.historySites(this@ActivityHistory, history)
            notifyItemRemoved(position)
            // Later rows must rebind because each click listener captured its position; after
            // removing row 2, the old row 3 becomes row 2 and needs a listener for index 2.
            notifyItemRangeChanged(position, history.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderItem {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_site, parent, false)
            return ViewHolderItem(view)
        }

        override fun onBindViewHolder(holder: ViewHolderItem, position: Int) {

            // The listener reads history at click time using the position captured at bind time.
            holder.itemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {

                    val intent = Intent()
                    intent.putExtra("url", history[position].url)
                    // RESULT_OK with the "url" extra hands the chosen address back to the activity
                    // that started this one.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            })
            if (File(cacheDir, "favicon-${Uri.parse(history[position].url).getHost()}.png").exists()) {

                holder.ivFavicon.visibility = View.VISIBLE
                holder.ivFavicon.setImageURI(Uri.parse("${cacheDir.getAbsolutePath()}/favicon-${Uri.parse(history[position].url).getHost()}.png"))
            } else
                holder.ivFavicon.visibility = View.INVISIBLE
            holder.tvTitle.text = history[position].title
            // The decoded url is only for display; the click handler returns the stored url
            // unchanged.
            holder.tvUrl.text = UtilDataText.decodeURL(history[position].url)
        }

        override fun getItemCount(): Int {

            return history.size
        }

        inner class ViewHolderItem(view: View) : RecyclerView.ViewHolder(view), CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperViewHolder {

            /**
             * Views are looked up once per holder in init and reused on every bind.
             */
            var ivFavicon: ImageView
            var tvTitle: TextView
            var tvUrl: TextView
            init {

                ivFavicon = view.findViewById<ImageView>(R.id.item_site_iv_favicon)
                tvTitle = view.findViewById<TextView>(R.id.item_site_tv_title)
                tvUrl = view.findViewById<TextView>(R.id.item_site_tv_url)
            }

            /**
             * Both selection hooks do nothing, so rows get no extra highlight while being swiped.
             */
            override fun onItemSelected() {}
            override fun onItemClear() {}

        }
    }


}
