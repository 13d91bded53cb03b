/*
 * Holds one native ad at a time for a mediation layer and exposes its assets, clicks and
 * impressions. load hands the bid JSON to AdLoad, which was given recreateXenossNativeAd as its
 * factory for turning a Bid into a renderer ad. That factory tears down any previous ad and builds
 * a fresh NativeAd, coroutine scope and show-listener tracker. The asset getters read the current
 * ad's prepared assets, and getVideo builds and caches the video view on first use. Clicks and
 * impressions go to NativeAd first and then to the interaction listener and tracker; destroy
 * cancels loading and releases everything.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.publisher.AdLoad
import com.moloco.sdk.internal.publisher.BUrlData
import com.moloco.sdk.internal.publisher.BannerAdShowListenerTracker
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideCTAText
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideDescription
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideIcon
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideMainImage
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideRating
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideSponsored
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideTitle
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

internal class NativeAdForMediationImpl(
    private val activity: Activity,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val audioService: AudioService,
    private val adUnitId: String,
    private val externalLinkHandler: ExternalLinkHandler,
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements,
) : NativeAdForMediation {
    override var interactionListener: NativeAdForMediation.InteractionListener? = null

    /**
     * This scope spans every load and is cancelled only by destroy, while nativeAdScope covers
     * just the current ad and is replaced on each recreate.
     */
    private val adLoadScope: CoroutineScope = MainScope()
    private val adLoader: AdLoad = AdLoad(adLoadScope, adUnitId, ::recreateXenossNativeAd)
    private var nativeAdScope: CoroutineScope? = null
    private var nativeAd: NativeAd? = null
    private var _video: VideoContainer? = null
    private var vastAdController: AdController? = null
    private var adShowListenerTracker: BannerAdShowListener? = null
    private var sdkEvents: SdkEvents? = null
    private var bUrlData: BUrlData? = null

    /**
     * Delegated, so it always reflects adLoader's current state rather than a stored copy.
     */
    override val isLoaded: Boolean by adLoader::isLoaded

    override fun load(
        bidResponseJson: String,
        listener: AdLoad.Listener?,
    ) {
        adLoader.load(bidResponseJson, listener)
    }

    override fun destroy() {
        // The load scope is cancelled before the ad is torn down, so coroutines launched on it
        // stop running. Clearing interactionListener here is the only place it is dropped.
        adLoadScope.cancel()
        destroyAd()
        interactionListener = null
    }

    private fun recreateXenossNativeAd(bid: Bid): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad {
        // Teardown comes first because getVideo returns the cached _video when one exists; without
        // it, the previous ad's video view would be returned for the new ad.
        destroyAd()
        val currentAdLoadScope = MainScope()
        nativeAdScope = currentAdLoadScope
        val price = bid.price

        // Impression tracking URLs get this bid's price substituted for the auction price.
        val ad =
            NativeAd(
                activity,
                bid.adm,
                currentAdLoadScope,
                externalLinkHandler,
            ) { url ->
                url.substituteAuctionPrice(price)
            }
        nativeAd = ad
        sdkEvents = bid.ext?.sdkEvents
        // Present only when the bid carries a burl, which is paired with the same bid price used
        // for auction-price substitution.
        bUrlData = bid.burl?.let { BUrlData(it, bid.price) }
        // The lambdas read sdkEvents and bUrlData when the tracker calls them, not when it is
        // built.
        adShowListenerTracker =
            BannerAdShowListenerTracker(
                null,
                appLifecycleTrackerService,
                customUserEventBuilderService,
                { sdkEvents },
                { bUrlData },
            )

        return ad
    }

    override fun handleIconClick() {
        handleAssetClick(NativeAdOrtbRequestRequirements.ICON_ID)
    }

    override fun handleMainImageClick() {
        handleAssetClick(NativeAdOrtbRequestRequirements.MAIN_IMAGE_ID)
    }

    override fun handleGeneralAdClick() {
        handleAssetClick(null)
    }

    /**
     * A null assetId means a general ad click. Both notifications happen only when NativeAd
     * returns true, so a missing ad or an unhandled click reports nothing. Icon, main-image and
     * video clicks also report through onGeneralClickHandled.
     */
    private fun handleAssetClick(assetId: Int?) {
        if (nativeAd?.handleAssetClick(assetId) == true) {
            interactionListener?.onGeneralClickHandled()
            adShowListenerTracker?.onAdClicked(createAdInfo(adUnitId))
        }
    }

    /**
     * Unlike clicks, the notifications here do not depend on any result from trackImpression.
     */
    override fun handleImpression() {
        nativeAd?.trackImpression()
        interactionListener?.onImpressionHandled()
        adShowListenerTracker?.onAdShowSuccess(createAdInfo(adUnitId))
    }

    /**
     * Each getter passes an empty lambda to its provider. It yields null when there is no ad, no
     * prepared assets, or no matching asset.
     */
    override fun getTitle(): String? = nativeAd?.preparedAssets?.provideTitle {}?.text

    override fun getCallToActionText(): String? = nativeAd?.preparedAssets?.provideCTAText {}?.text

    override fun getIconUri(): String? = nativeAd?.preparedAssets?.provideIcon {}?.imageUrl

    override fun getMainImageUri(): String? = nativeAd?.preparedAssets?.provideMainImage {}?.imageUrl

    override fun getRating(): Float? {
        return nativeAd?.preparedAssets?.provideRating {}?.stars
    }

    override fun getDescription(): String? = nativeAd?.preparedAssets?.provideDescription {}?.text

    override fun getSponsorText(): String? = nativeAd?.preparedAssets?.provideSponsored {}?.text

    override fun getVideo(): View? {
        // Repeat calls return the same view until destroyVideo clears it.
        _video?.let { return it }
        val video =
            nativeAd
                ?.preparedAssets
                ?.videos
                ?.get(NativeAdOrtbRequestRequirements.VIDEO_ID)
                ?.vastAd ?: return null
        val controller =
            AdController(
                video,
                externalLinkHandler,
                activity,
                customUserEventBuilderService,
                audioService.isMediaVolumeOnMute(),
                false,
                0,
                0,
                0,
                false,
                false,
            )
        vastAdController = controller
        // The controller is shown before it is wrapped in the container that is returned to the
        // caller.
        controller.show()
        val videoContainer =
            VideoContainer(
                activity,
                controller,
                { handleVideoViewClick() },
            )
        _video = videoContainer

        return videoContainer
    }

    private fun handleVideoViewClick() {
        // Taps on the video view count as clicks on the video asset.
        handleAssetClick(NativeAdOrtbRequestRequirements.VIDEO_ID)
    }

    private fun destroyAd() {
        // The video is released before the scope is cancelled. interactionListener is kept, so the
        // same listener carries over to the next loaded ad.
        destroyVideo()
        nativeAdScope?.cancel()
        nativeAdScope = null
        nativeAd = null
        adShowListenerTracker = null
        sdkEvents = null
        bUrlData = null
    }

    private fun destroyVideo() {
        _video?.destroyUnderlyingVideoComposeView()
        // Nulling both fields lets the next getVideo call build a new controller and container.
        _video = null
        vastAdController?.destroy()
        vastAdController = null
    }
}
