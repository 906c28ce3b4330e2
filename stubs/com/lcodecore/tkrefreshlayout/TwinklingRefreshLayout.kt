// Replacement for tkrefreshlayout's TwinklingRefreshLayout, which no registry here serves:
// only the members ToWeb calls. It holds its target view and calls the listener's
// onRefresh when pulled down while the target is at its top; finishRefreshing hides the header.
package com.lcodecore.tkrefreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

abstract class RefreshListenerAdapter {
    open fun onRefresh(refreshLayout: TwinklingRefreshLayout) {}
}

class TwinklingRefreshLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var header: View? = null
    private var target: View? = null
    private var listener: RefreshListenerAdapter? = null
    private var downY = 0f
    private var refreshing = false

    fun setHeaderView(view: View) {
        header = view
    }

    /**
     * The flag is ignored here, since this stub has no pull-up loading, while tkrefreshlayout's
     * layout uses it to turn load-more on or off.
     */
    fun setEnableLoadmore(enable: Boolean) {}

    fun setOnRefreshListener(listener: RefreshListenerAdapter) {
        this.listener = listener
    }

    fun setTargetView(view: View) {
        target = view
    }

    fun finishRefreshing() {
        refreshing = false
        header?.visibility = View.GONE
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> return event.y - downY > PULL_DISTANCE && target?.canScrollVertically(-1) == false
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !refreshing && event.y - downY > PULL_DISTANCE) {
            refreshing = true
            header?.let {
                if (it.parent == null) addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                it.visibility = View.VISIBLE
            }
            listener?.onRefresh(this)
        }
        return true
    }

    private companion object {
        const val PULL_DISTANCE = 100
    }
}
