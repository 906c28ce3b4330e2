/*
 * Turns one tab's web engine events into work on the main activity. Progress, title and icon
 * events redraw this tab's row in ActivityMain.adapterTabs, and progress also moves the main
 * progress bar when this tab is the current, visible one. The fullscreen callback and the pending
 * upload callback are static fields of CustomWebView, so every tab shares them. JavaScript dialogs
 * answer the page through listener objects that are given its JsResult.
 */
package com.cynoto.toweb.custom

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import com.cynoto.toweb.ActivityFileManager
import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.App
import com.cynoto.toweb.R
import com.cynoto.toweb.utils.UtilGraphic

/**
 * Chrome client of a tab: progress, title and icon, fullscreen video, file upload,
 * JavaScript dialogs, permissions and new windows.
 */
class WebChromeClientImpl(private val customWebView: CustomWebView) : WebChromeClient() {
    private val activity get() = customWebView.context as ActivityMain
    /**
     * Holds the view added to the decor view in onShowCustomView, so onHideCustomView removes that
     * same view.
     */
    private var customView: View? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The bar and the stop button belong to the page on screen, so only the current, visible
        // tab moves them. getOrNull avoids an exception when positionTab is out of range.
        if (ActivityMain.tabs.getOrNull(ActivityMain.positionTab) === customWebView && customWebView.isVisibleWebView) {
            activity.findViewById<ProgressBar>(R.id.activity_main_pb_main_progress).progress = newProgress
            // While search is open the button is left as it is; otherwise it shows during loading
            // and hides at 100.
            if (!activity.isOpenedSearch()) activity.findViewById<ImageButton>(R.id.activity_main_ib_clear_smart_line_or_stop_loading).visibility =
                if (newProgress != 100) View.VISIBLE else View.GONE
        }
        ActivityMain.adapterTabs?.notifyItemChanged(customWebView.positionInTabs)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        ActivityMain.adapterTabs?.notifyItemChanged(customWebView.positionInTabs)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        super.onReceivedIcon(view, icon)
        // Icons are cached under favicon- plus the page's host, so all pages of one host share one
        // file.
        if (icon != null) UtilGraphic.saveBitmapToCache(
            activity, "favicon-" + Uri.parse(customWebView.publicURL).host, icon
        )
        ActivityMain.adapterTabs?.notifyItemChanged(customWebView.positionInTabs)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // The callback is static, so only one fullscreen view can exist across all tabs. A further
        // request is refused at once by reporting its view as hidden.
        if (CustomWebView.customViewCallback != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        (activity.window.decorView as ViewGroup).addView(
            view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        CustomWebView.customViewCallback = callback
    }

    override fun onHideCustomView() {
        (activity.window.decorView as ViewGroup).removeView(customView)
        customView = null
        CustomWebView.customViewCallback?.onCustomViewHidden()
        CustomWebView.customViewCallback = null
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser that is still waiting is answered with null, which cancels it, before the new
        // callback replaces it.
        CustomWebView.uploadMessages?.onReceiveValue(null)
        CustomWebView.uploadMessages = filePathCallback
        val intent = Intent(activity, ActivityFileManager::class.java).setAction(Intent.ACTION_GET_CONTENT)
        // Several files may be picked only when the page asks for multiple; null params count as
        // false.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        activity.startActivityForResult(intent, App.REQUEST_CODE_SCREEN_FILE_MANAGER)
        // True tells the engine this client will answer filePathCallback later; until then it
        // stays in uploadMessages.
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        // The dialog can't be cancelled, so OK is the only way to close it and answer the page.
        AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
            .setPositiveButton(R.string.ok, JsAlertConfirmListener(result)).show()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        // The cancel listener covers back presses and outside taps, which neither button sees.
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(R.string.ok, JsConfirmOkListener(result))
            .setNegativeButton(R.string.cancel, JsConfirmNegativeListener(result))
            .setOnCancelListener(JsConfirmCancelListener(result)).show()
        return true
    }

    override fun onJsPrompt(
        view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult
    ): Boolean {
        // The field is prefilled with the page's default, and the OK listener is given the field
        // so it can read the typed answer.
        val editText = EditText(activity).apply { setText(defaultValue) }
        AlertDialog.Builder(activity).setMessage(message).setView(editText)
            .setPositiveButton(R.string.ok, JsPromptOkListener(result, editText))
            .setNegativeButton(R.string.cancel, JsPromptNegativeListener(result))
            .setOnCancelListener(JsPromptCancelListener(result)).show()
        return true
    }

    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(R.string.ok, JsBeforeUnloadConfirmListener(result))
            .setNegativeButton(R.string.cancel, JsBeforeUnloadDismissListener(result))
            .setOnCancelListener(JsBeforeUnloadCancelListener(result)).show()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread(PermissionGrantRunnable(request))
    }

    /**
     * OK grants and Cancel denies, and both answers are remembered; cancelling the dialog denies
     * without remembering.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        // The user decides for each origin, and the engine keeps the answer
        AlertDialog.Builder(activity).setMessage(activity.getString(R.string.share_location, origin))
            .setPositiveButton(R.string.ok) { _, _ -> callback.invoke(origin, true, true) }
            .setNegativeButton(R.string.cancel) { _, _ -> callback.invoke(origin, false, true) }
            .setOnCancelListener { callback.invoke(origin, false, false) }.show()
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The transport receives whichever tab is current after this blank load. sendToTarget
        // hands it back so the engine loads the new window into that view.
        activity.loadURL("about:blank", true, true)
        (resultMsg.obj as WebView.WebViewTransport).webView = ActivityMain.tabs[ActivityMain.positionTab]
        resultMsg.sendToTarget()
        // True reports that a window was created, to match the transport just sent.
        return true
    }
}
