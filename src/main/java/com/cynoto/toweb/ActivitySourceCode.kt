/*
 * Shows page markup passed in the code extra, re-serialised by Jsoup, in an editable field. load
 * returns the edited text as the code result.
 */
package com.cynoto.toweb

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.cynoto.toweb.utils.UtilDataPreferences

import kotlinx.android.synthetic.main.activity_source_code.*

import org.jsoup.Jsoup

class ActivitySourceCode : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_source_code)
        App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this), this)
        val code = intent.getStringExtra("code")
        if (code != null) {
            val doc = Jsoup.parse(code)
            activity_source_code_et.setText(doc.html())
        }
    }

    fun back(v: View?) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // The keyboard is hidden before closing. No result is set here, so edits are dropped
        // unless load is used.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
        val focus = currentFocus
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.windowToken, 0)
        }
        super.onBackPressed()
    }

    fun load(v: View?) {
        val i = Intent()
        // The text goes back exactly as edited, without being parsed again.
        i.putExtra("code", activity_source_code_et.text.toString())
        setResult(Activity.RESULT_OK, i)
        finish()
    }
}
