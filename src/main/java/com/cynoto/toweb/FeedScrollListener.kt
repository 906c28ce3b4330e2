package com.cynoto.toweb

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.cynoto.toweb.utils.UtilGraphic

/**
 * Scroll listener for the feed that fades its two lists with scroll depth and offers a
 * scroll-to-top button whenever the user scrolls upward.
 */
internal class FeedScrollListener(private val main: ActivityMain, private var lastScrollY: Int) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int,
    ) {
        var alpha = 1f

        // Fade the feed lists in over the first 256dp of scrolling
        if ((v.scrollY < UtilGraphic.dp2px(256))) {
            // Example: at offset 0 alpha is 0.5, halfway through 256dp it is 0.75, and from 256dp
            // on it stays 1.
            alpha = (v.scrollY.toFloat() / UtilGraphic.dp2px(256)) * .5f + .5f
        }

        main.findViewById<RecyclerView>(R.id.layout_feed_rv_links).alpha = alpha
        main.findViewById<RecyclerView>(R.id.layout_feed_rv_content).alpha = alpha

        if (v.scrollY < lastScrollY) {
            main.showAdditionalFunction(R.drawable.ic_chevron_up, View.OnClickListener {
                main.findViewById<NestedScrollView>(R.id.layout_feed_nsv_root)
                    .smoothScrollTo(0, 0)
            })
        }

        // The offset is stored so the next scroll event can tell an upward scroll from a downward
        // one.
        lastScrollY = v.scrollY
    }
}
