// Stand-in for Google's Consent SDK (consent-library), which no registry here serves.
// Without the ad service a consent update cannot be had: it always reports failure.
package com.google.ads.consent

import android.content.Context
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(reason: String)
}

class ConsentInformation private constructor() {
    var consentStatus = ConsentStatus.UNKNOWN
    val isRequestLocationInEeaOrUnknown = false

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        listener.onFailedToUpdateConsentInfo("No ad service reachable")
    }

    companion object {
        private val instance = ConsentInformation()
        fun getInstance(context: Context) = instance
    }
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
}

class ConsentForm private constructor() {
    /**
     * load does nothing in this stub, so onConsentFormLoaded is never called. The Consent SDK
     * instead loads the form and notifies the listener.
     */
    fun load() {}
    fun show() {}

    class Builder(context: Context, privacyPolicyUrl: URL?) {
        fun withPersonalizedAdsOption() = this
        fun withNonPersonalizedAdsOption() = this
        fun withAdFreeOption() = this
        fun withListener(listener: ConsentFormListener) = this
        fun build() = ConsentForm()
    }
}
