/*
 * Wraps a publisher banner show listener so that each show and click first fires the bid's
 * tracking URLs and then reaches the wrapped listener. Events and billing data are read through
 * the providers at callback time, so they follow whichever bid is current then.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.publisher.nativead.substituteAuctionPrice
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdInfo
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

internal class BannerAdShowListenerTracker(
    private val originListener: BannerAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    private val provideSdkEvents: () -> SdkEvents?,
    private val provideBUrlData: () -> BUrlData?,
) : BannerAdShowListener {
    private val httpRequest = PersistentHttpRequest()

    override fun onAdShowSuccess(adInfo: AdInfo) {
        provideSdkEvents()?.onAdShowSuccess?.let(httpRequest::send)
        // The price replaces the auction price macro in the billing URL; a price of 1.5f puts 1.5
        // where the macro was.
        provideBUrlData()?.let { httpRequest.send(it.burl.substituteAuctionPrice(it.price)) }
        // Tracking goes out before the wrapped listener hears the show, and is still sent when
        // that listener is null.
        originListener?.onAdShowSuccess(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        // A click sends only the click event URL; the billing URL goes out on show alone.
        provideSdkEvents()?.onAdClicked?.let(httpRequest::send)
        originListener?.onAdClicked(adInfo)
    }
}
