/*
 * Reacts to the result of the ad consent status lookup. When the status is unknown and the request
 * location is in the EEA or unknown, it builds and shows a consent form offering personalized,
 * non-personalized and ad-free choices; otherwise it records personalized consent. Known statuses
 * are left as they are.
 */
package com.cynoto.toweb

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.net.MalformedURLException
import java.net.URL

class ConsentUpdateListener(private val main: ActivityMain, private val consentInformation: ConsentInformation) : ConsentInfoUpdateListener {
    /**
     * Kept as a field so the form-loaded callback can reach the form and show it.
     */
    var form: ConsentForm? = null

    override fun onFailedToUpdateConsentInfo(reason: String) {}

    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
        if (consentStatus == ConsentStatus.UNKNOWN) {
            if (consentInformation.isRequestLocationInEeaOrUnknown) {
                var url: URL? = null
                try {
                    url = URL("https://policy.example/storage/privacy_policy.html")
                } catch (ignored: MalformedURLException) {
                }
                form = ConsentForm.Builder(main, url)
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .withListener(object : ConsentFormListener() {
                        override fun onConsentFormLoaded() {
                            super.onConsentFormLoaded()
                            // form is assigned before load() is called, so it is set by the time
                            // this callback runs.
                            form!!.show()
                        }
                    })
                    .build()
                form?.load()
            } else {
                consentInformation.consentStatus = ConsentStatus.PERSONALIZED
            }
        }
    }
}
