package com.cynoto.toweb

import android.os.Handler
import com.cynoto.toweb.custom.CustomWebView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class WebContainerRefreshListener : RefreshListenerAdapter() {
    override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
        (ActivityMain.tabs[ActivityMain.positionTab] as CustomWebView).publicReload(true)
        Handler().postDelayed({refreshLayout.finishRefreshing()}, 2000)
    }
}
