// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves.
// An ad service is not rebuilt: only the members ToWeb calls, and no ad is ever filled.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class VideoOptions private constructor() {
    class Builder {
        fun build() = VideoOptions()
    }
}

interface MediaContent

/** Banner slot: a request ends with no ad, as with no ad service reachable. */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val isLoading = false

    fun loadAd(request: AdRequest) {}
}

class AdLoader private constructor() {
    val isLoading = false

    fun loadAd(request: AdRequest) {}

    class Builder(context: Context, adUnitId: String) {
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = this
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader()
    }
}
