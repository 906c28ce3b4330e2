/*
 * Lets the user view and change browser preferences, each switch writing straight to
 * UtilDataPreferences or UtilBlockAds as it is toggled. onCreate loads every stored value into its
 * switch and keeps a snapshot of five of them in fields. onBackPressed compares that snapshot with
 * storage to decide what result goes back to the calling screen. getPrivacyPolicy returns a page
 * to open instead. chooseSearchSystem saves a new search engine from a dialog without leaving the
 * screen.
 */
package com.cynoto.toweb

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.utils.UtilBlockAds
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilSearch

import kotlinx.android.synthetic.main.activity_settings.*

import java.util.Calendar

class ActivitySettings : AppCompatActivity() {
    /**
     * These hold the values as they were when the screen opened. onBackPressed compares them with
     * storage, so they are not updated while the screen is open.
     */
    private var isUploadImages = false
    private var isJavaScript = false
    private var isCookies = false
    private var isFrequentlyVisitedSites = false
    private var isNews = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this), this)
        isUploadImages = UtilDataPreferences.isUploadImages(this)
        // The switch is set before its listener is attached, so this first assignment does not
        // fire the listener and flip the stored value.
        activity_settings_sc_upload_images.isChecked = isUploadImages
        // The listener ignores the new checked state and inverts the stored value. Storage follows
        // the switch only because both started equal and each toggle flips both once.
        activity_settings_sc_upload_images.setOnCheckedChangeListener { _, _ ->
            UtilDataPreferences.isUploadImages(
                this@ActivitySettings,
                !UtilDataPreferences.isUploadImages(this@ActivitySettings)
            )
        }
        isJavaScript = UtilDataPreferences.isJavaScript(this)
        activity_settings_sc_javascript.isChecked = isJavaScript
        activity_settings_sc_javascript.setOnCheckedChangeListener { _, _ ->
            UtilDataPreferences.isJavaScript(
                this@ActivitySettings,
                !UtilDataPreferences.isJavaScript(this@ActivitySettings)
            )
        }
        isCookies = UtilDataPreferences.isCookies(this)
        activity_settings_sc_cookies.isChecked = isCookies
        activity_settings_sc_cookies.setOnCheckedChangeListener { _, isChecked ->
            UtilDataPreferences.isCookies(
                this@ActivitySettings,
                !UtilDataPreferences.isCookies(this@ActivitySettings)
            )
            // Below API 21 the switch's new state is also applied to the shared CookieManager at
            // once. On newer versions only the preference is written here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(isChecked)
            }
        }

        // Save history and ad blocking are not in the snapshot, so changing them never makes
        // onBackPressed set a result.
        activity_settings_sc_save_history.isChecked = UtilDataPreferences.isSaveHistory(this)
        activity_settings_sc_save_history.setOnCheckedChangeListener { _, _ ->
            UtilDataPreferences.isSaveHistory(
                this@ActivitySettings,
                !UtilDataPreferences.isSaveHistory(this@ActivitySettings)
            )
        }

        activity_settings_sc_to_block_ads.isChecked = UtilBlockAds.isEnabled(this)
        // The label shows the blocked-ads total read once here, and it is not refreshed while the
        // screen stays open.
        activity_settings_sc_to_block_ads.text = getString(R.string.to_block_ads) + "\n" + getString(R.string.total_ads_blocked) + ": " + UtilBlockAds.getCountBlockedAds(this)
        activity_settings_sc_to_block_ads.setOnCheckedChangeListener { _, _ ->
            UtilBlockAds.setIsEnabled(
                this@ActivitySettings,
                !UtilBlockAds.isEnabled(this@ActivitySettings)
            )
        }

        isFrequentlyVisitedSites = UtilDataPreferences.isFrequentlyVisitedSites(this)
        activity_settings_sc_frequently_visited_sites.isChecked = isFrequentlyVisitedSites
        activity_settings_sc_frequently_visited_sites.setOnCheckedChangeListener { _, _ ->
            UtilDataPreferences.isFrequentlyVisitedSites(
                this@ActivitySettings,
                !UtilDataPreferences.isFrequentlyVisitedSites(this@ActivitySettings)
            )
        }

        isNews = UtilDataPreferences.isNews(this)
        activity_settings_sc_news.isChecked = isNews
        activity_settings_sc_news.setOnCheckedChangeListener { _, _ ->
            UtilDataPreferences.isNews(
                this@ActivitySettings,
                !UtilDataPreferences.isNews(this@ActivitySettings)
            )
        }

        try {
            val about =
                getString(R.string.app_name) + " " + packageManager.getPackageInfo(
                    packageName, 0
                ).versionName + "\n" + "© AppMaker, 2020" + if (Calendar.getInstance()[Calendar.YEAR] > 2018) "-" + Calendar.getInstance()[Calendar.YEAR] else ""
            activity_settings_tv_about_browser.text = about
        } catch (_: PackageManager.NameNotFoundException) {
        }

        activity_settings_ImageView_SEARCH_SYSTEM.setBackgroundResource(
            UtilSearch.getCurrentSearchSystemItem(this).resIcon
        )
    }

    /**
     * Goes through onBackPressed so the changed-settings result is set before the screen closes.
     */
    fun back(v: View?) {
        onBackPressed()
    }

    /**
     * Hands a page address back as the url extra and finishes directly. onBackPressed is skipped,
     * so setting changes from this visit are not reported.
     */
    fun getPrivacyPolicy(view: View?) {
        val i = Intent()
        i.putExtra("url", "https://appmaker.example/storage/privacy_policy_xobrowser.html")
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    /**
     * Shows every engine from UtilSearch in a four-column grid inside a dialog. The dialog is
     * built before the adapter so each item's click handler can store the id, update this screen's
     * icon and cancel it.
     */
    fun chooseSearchSystem(v: View?) {
        val rv = RecyclerView(this)
        rv.layoutManager = GridLayoutManager(this, 4)
        val dialog = AlertDialog.Builder(this)
            .setView(rv)
            .create()
        rv.adapter = object : RecyclerView.Adapter<ViewHolderForSearchSystem>() {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): ViewHolderForSearchSystem {
                return ViewHolderForSearchSystem(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_link, parent, false)
                )
            }

            override fun onBindViewHolder(holder: ViewHolderForSearchSystem, position: Int) {
                // The position indexes UtilSearch.searchSystems(), and getItemCount takes its size
                // from the same call, so both must see the same list.
                val system = UtilSearch.searchSystems()[position]
                holder.itemView.setOnClickListener {
                    UtilSearch.currentSearchSystemId(
                        this@ActivitySettings,
                        system.id
                    )
                    activity_settings_ImageView_SEARCH_SYSTEM.setBackgroundResource(system.resIcon)
                    dialog.cancel()
                }
                holder.ivFavicon.setImageResource(system.resIcon)
                // The engine matching the stored id is drawn fully opaque and all others at half
                // opacity. The dialog closes right after a choice, so this bind-time highlight
                // never needs refreshing.
                if (system.id == UtilSearch.currentSearchSystemId(
                        this@ActivitySettings,
                        -1
                    )
                ) {
                    holder.itemView.alpha = 1f
                } else {
                    holder.itemView.alpha = 0.5f
                }
                holder.tvTitle.text = system.name
            }

            override fun getItemCount(): Int {
                return UtilSearch.searchSystems().size
            }
        }
        // Moves the dialog to the bottom of the screen, skipped when it has no window.
        if (dialog.window != null) {
            val wlp = dialog.window!!.attributes
            wlp.gravity = Gravity.BOTTOM
            dialog.window!!.attributes = wlp
        }
        dialog.show()
    }

    // Reports changed settings to the caller; some changes also ask it to rebuild parts of its screen.
    override fun onBackPressed() {
        // If none of the five snapshotted flags differs, no result is set and the caller gets the
        // default canceled result. Switching JavaScript off and back on leaves both values equal,
        // so nothing is reported. Any difference sets RESULT_OK, with extras only for the two
        // flags that need part of the caller's screen rebuilt.
        if (isUploadImages != UtilDataPreferences.isUploadImages(this) ||
            isJavaScript != UtilDataPreferences.isJavaScript(this) ||
            isCookies != UtilDataPreferences.isCookies(this) ||
            isFrequentlyVisitedSites != UtilDataPreferences.isFrequentlyVisitedSites(this) ||
            isNews != UtilDataPreferences.isNews(this)
        ) {
            val i = Intent()
            if (isFrequentlyVisitedSites != UtilDataPreferences.isFrequentlyVisitedSites(this)) {
                i.putExtra("changedFrequentlyVisitedSites", true)
            }
            if (isNews != UtilDataPreferences.isNews(this)) {
                i.putExtra("changedNews", true)
            }
            setResult(Activity.RESULT_OK, i)
        }
        super.onBackPressed()
    }

    /**
     * Keeps the icon and title views of one item_link row so binding does not look them up again.
     */
    class ViewHolderForSearchSystem(view: View) : RecyclerView.ViewHolder(view) {
        var ivFavicon: ImageView = view.findViewById(R.id.item_link_iv_favicon)
        var tvTitle: TextView = view.findViewById(R.id.item_link_tv_title)
    }
}
