/*
 * A tap on a path bar segment opens the folder stored at that segment's position in the path
 * adapter.
 */
package com.cynoto.toweb

import android.view.View

class FilePathClickListener(private val path: ActivityFileManager.AdapterRecyclerViewPath,
                             private val position: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        path.activity.getDir(path.files[position])
    }

}
