// Stand-in for Google Mobile Ads' native ad formats: the types and members ToWeb's feed
// uses. No ad is ever delivered, so a UnifiedNativeAd never exists here.
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor() {
    class Builder {
        fun setVideoOptions(options: VideoOptions) = this
        fun build() = NativeAdOptions()
    }
}

abstract class UnifiedNativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val icon: Image
    abstract val mediaContent: MediaContent?

    abstract class Image {
        abstract val drawable: Drawable?
    }

    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setMediaContent(content: MediaContent?) {}
}

class UnifiedNativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    lateinit var mediaView: MediaView
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var priceView: View
    lateinit var starRatingView: View
    lateinit var storeView: View
    lateinit var advertiserView: View

    /**
     * The ad is ignored in this stub. In Google Mobile Ads, setNativeAd binds the ad to the
     * registered views for clicks and impressions.
     */
    fun setNativeAd(ad: UnifiedNativeAd) {}
}
