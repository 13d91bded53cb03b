/*
 * Backs the public native ad with a loader that holds loading state, the parsed response and the
 * prepared assets, plus a tracker built on first need. A click opens its link through the external
 * link handler and then reports it to the tracker, while an impression goes only to the tracker.
 * Until the response is loaded, tracking quietly does nothing, since the tracker needs the
 * response's URLs.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

internal class NativeAdImpl(
    activity: Activity,
    adm: String,
    scope: CoroutineScope,
    private val externalLinkHandler: ExternalLinkHandler,
    private val impressionTrackingUrlTransformer: (url: String) -> String,
) : NativeAd {

    private val adLoader: NativeAdLoader = NativeAdLoader(activity, adm, scope)

    private var tracker: NativeAdTracker? = null
    /**
     * Builds the tracker on the first call made after the response exists and caches it. Before
     * that it returns null without caching, so later calls try again.
     */
    private fun getTracker(): NativeAdTracker? {
        if (tracker == null) {
            // The tracker can only be built once the ORTB response is available
            val adResponse = adLoader.nativeOrtbResponse ?: return null

            tracker = NativeAdTracker(
                impressionTrackerUrls = adResponse.impressionTrackerUrls,
                eventTrackers = adResponse.eventTrackers,
                impressionUrlTransformer = impressionTrackingUrlTransformer,
            )
        }
        return tracker
    }

    override val isLoaded: StateFlow<Boolean>
        get() = adLoader.isLoaded

    override fun load(
        timeout: Duration,
        listener: AdLoad.Listener?,
    ) = adLoader.load(timeout, listener)

    override val preparedAssets: PreparedNativeAssets?
        get() = adLoader.preparedNativeAssets

    override val privacyButtonRequired: Boolean
        get() = adLoader.nativeOrtbResponse?.privacyUrl != null

    override fun handleAssetClick(assetId: Int?): Boolean {
        // Get advertiser's url and tracking urls for this click
        val links = assetId?.let {
            // A non-null id that matches no non-failed prepared asset, or an asset with no link,
            // falls back to the response's root link. With no response, it returns false and opens
            // nothing.
            adLoader.preparedNativeAssets
                ?.allNonFailedAssets
                ?.get(it)
                ?.originAsset
                ?.link
        } // if id mismatch, fall back to use root link
            ?: adLoader.nativeOrtbResponse?.link
            ?: return false

        // The link is opened before tracking, so it still opens when no tracker can be built.
        externalLinkHandler.invoke(advertiserUrl = links.url)

        getTracker()?.trackLink(link = links)

        // consume event
        return true
    }

    override fun handlePrivacyClick() {
        // Open privacy url regardless if it is tracked or not
        adLoader.nativeOrtbResponse?.privacyUrl?.let {
            externalLinkHandler.invoke(it)
        }
    }

    override fun trackImpression() {
        // Does nothing until the response has loaded.
        getTracker()?.trackImpressions()
    }
}
