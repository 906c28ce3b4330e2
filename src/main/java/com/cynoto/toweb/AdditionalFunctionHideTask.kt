/*
 * Timer task that hides the additional-function button and clears its click listener, posting the
 * work to the UI thread because a TimerTask runs on the timer's own thread.
 */
package com.cynoto.toweb

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.TimerTask

class AdditionalFunctionHideTask(private val main: ActivityMain) : TimerTask() {
    override fun run() {
        main.runOnUiThread {
            main.findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function)
                .visibility = View.GONE
            main.findViewById<FloatingActionButton>(R.id.activity_main_fab_additional_function)
                .setOnClickListener(null)
        }
    }
}
