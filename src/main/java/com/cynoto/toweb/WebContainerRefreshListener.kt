/*
 * Pull-to-refresh handler. It reloads the tab at ActivityMain.positionTab and closes the refresh
 * indicator after a fixed two seconds, whether or not the page has finished loading.
 */
package com.cynoto.toweb

import android.os.Handler
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class WebContainerRefreshListener : RefreshListenerAdapter() {
    override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
        ActivityMain.tabs[ActivityMain.positionTab].publicReload(true)
        Handler().postDelayed({refreshLayout.finishRefreshing()}, 2000)
    }
}
