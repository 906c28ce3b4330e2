// Stand-in for the QRCodeScanner library's camera scanner activity: there is no camera
// here, so it finishes at once without a result.
package com.blikoon.qrcodescanner

import android.app.Activity
import android.os.Bundle

class QrCodeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
