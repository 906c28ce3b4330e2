/*
 * Under Robolectric, requestFocusNodeHref answers the caller's Message from the hit test,
 * optionally overridden by focusNodeHref, which a test sets first. getHandler gives a main-looper
 * handler, capturePicture gives a blank Picture, and the print adapter's callbacks do nothing.
 */
package com.cynoto.toweb.shadows;

import android.graphics.Picture;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric host gap: a device's WebView draws its page into a Picture, makes a print adapter, reports the focused link and has its view's handler; Robolectric's return null or nothing. */
@Implements(WebView.class)
public class ShadowWebViewOnDevice extends ShadowWebView {
    /**
     * Robolectric injects the shadowed WebView here; it supplies the hit test result and size.
     */
    @RealObject private WebView webView;

    /** The link under the finger, as the engine reports it to requestFocusNodeHref. */
    public String focusNodeHref;

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        // A null message gets no reply and no exception.
        if (hrefMsg == null) return;
        String src = webView.getHitTestResult().getExtra();
        // url prefers focusNodeHref and falls back to the hit test's extra, while src always takes
        // the extra; e.g. focusNodeHref null, extra "a.png" gives both "a.png".
        hrefMsg.getData().putString("url", focusNodeHref != null ? focusNodeHref : src);
        hrefMsg.getData().putString("src", src);
        hrefMsg.sendToTarget();
    }

    @Implementation
    protected Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        // Each size is clamped to at least 1, so an unlaid-out 0x0 WebView records 1x1; nothing is
        // drawn.
        picture.beginRecording(Math.max(1, webView.getWidth()), Math.max(1, webView.getHeight()));
        picture.endRecording();
        return picture;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Neither callback reports to its callback, so a print job never gets a layout or write
        // result.
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
            }
        };
    }
}
