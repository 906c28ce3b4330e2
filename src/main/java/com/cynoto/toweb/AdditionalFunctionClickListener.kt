/*
 * Wraps another click listener so the clicked view is hidden right after it runs.
 */
package com.cynoto.toweb

import android.view.View

internal class AdditionalFunctionClickListener(private val onClickListener: View.OnClickListener): View.OnClickListener {
    override fun onClick(v: View) {
        onClickListener.onClick(v)
        v.visibility = View.GONE
    }
}
