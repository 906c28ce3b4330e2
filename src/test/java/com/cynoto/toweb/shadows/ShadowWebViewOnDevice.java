package com.cynoto.toweb.shadows;

import android.graphics.Picture;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric host gap: a device's WebView draws its page into a Picture and makes a print adapter; Robolectric's returns null. */
@Implements(WebView.class)
public class ShadowWebViewOnDevice extends ShadowWebView {
    @RealObject private WebView webView;

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        picture.beginRecording(Math.max(1, webView.getWidth()), Math.max(1, webView.getHeight()));
        picture.endRecording();
        return picture;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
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
