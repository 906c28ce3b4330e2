/*
 * Stateless UI helpers that read a color or drawable from the current theme, convert dp to pixels,
 * capture a view into a bitmap, write a bitmap as PNG into the app cache, and show a delete dialog
 * at the bottom of the screen. The methods share no state, so they can be called in any order.
 */
package com.cynoto.toweb.utils

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cynoto.toweb.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object UtilGraphic {

    /**
     * Resolves attr against the context's theme and falls back to Color.GRAY when it is not set or
     * is not a color. The TypedArray is recycled in also, after the value has been read.
     */
    fun getAttributeColor(context: Context, attr: Int): Int {
        val typedValue = context.theme.obtainStyledAttributes(intArrayOf(attr))
        return typedValue.getColor(0, Color.GRAY).also { typedValue.recycle() }
    }

    /**
     * Returns null when the theme does not define attr.
     */
    fun getAttributeDrawable(context: Context, attr: Int): Drawable? {
        val typedValue = context.theme.obtainStyledAttributes(intArrayOf(attr))
        return typedValue.getDrawable(0).also { typedValue.recycle() }
    }


    /**
     * Uses the system display density, not the context's, and truncates the fraction: 3 dp at
     * density 2.625 gives 7.875, returned as 7.
     */
    fun dp2px(dp: Int): Int {

        val metrics = Resources.getSystem().displayMetrics
        val px = dp * (metrics.density)
        return px.toInt()
    }


    @JvmStatic
    fun getBitmapForVisibleRegionOfView(v: View): Bitmap {
        var bitmap: Bitmap
        // The drawing cache is enabled only around this capture and turned off again before
        // returning.
        v.isDrawingCacheEnabled = true
        v.buildDrawingCache(true)
        val drawingCache = v.drawingCache
        if (drawingCache == null) {
            // When no cache is produced, a blank 2x2 bitmap is returned, so callers never get
            // null.
            bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_4444)
        } else {
            bitmap = Bitmap.createBitmap(drawingCache)
        }
        v.isDrawingCacheEnabled = false
        return bitmap
    }

    /**
     * Writes name.png into the cache directory at PNG quality 100, replacing any file of that
     * name. Any exception is swallowed, so the caller gets no sign of failure.
     */
    fun saveBitmapToCache(context: Context, name: String, bitmap: Bitmap) {
        try {
            val file = File(context.cacheDir, "$name.png")
            val fOut: OutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.flush()
            fOut.close()
        } catch (ignored: Exception) {
        }
    }

    fun showDialogDelete(context: Context?, text: String?, onClickListener: View.OnClickListener, onDismissListener: DialogInterface.OnDismissListener?) {
        // A null context throws here, and it also throws at the later context!!.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_content_delete, null)
        val tv = view.findViewById<TextView>(R.id.dialog_content_delete_tv)
        tv.text = text
        val dialog = AlertDialog.Builder(context!!)
                .setView(view)
                .setOnDismissListener(onDismissListener)
                .create()

        // The window attributes are read, changed and then assigned back, so that the window
        // applies the bottom gravity.
        if (dialog.window != null) {
            val wlp = dialog.window!!.attributes
            wlp.gravity = Gravity.BOTTOM
            dialog.window!!.attributes = wlp
        }
        dialog.show()

        // The button listener is attached after show(). It dismisses the dialog first and then
        // passes the clicked view to onClickListener.
        view.findViewById<View>(R.id.dialog_content_delete_ib).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                onClickListener.onClick(v)
            }
        })
    }
}
