/*
 * Builds a medium native ad view that has a video. It first reads the title, icon and
 * call-to-action text assets and the video asset, and returns null if any of them is missing. It
 * then releases any earlier controller and scope, and creates a new AdController for the VAST ad
 * in a fresh main-thread scope. That scope forwards controller events to the caller's callbacks.
 * Finally it shows the controller and returns a Compose template wrapped in a View. The `scope`
 * and `vastAdController` fields link each call to `destroy`, which must run to release them.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideo
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideoData
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class NativeMediumVideoAdViewProvider(
    private val externalLinkHandler: ExternalLinkHandler
) : NativeAdViewProvider {

    /**
     * Scope that collects events from the current controller; a successful `createNativeAdView`
     * replaces it, and `destroy` cancels it.
     */
    private var scope: CoroutineScope? = null
    private var vastAdController: AdController? = null

    override fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (Int) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        privacyButtonRequired: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (Int) -> Unit,
    ): View? {
        // These assets are required. If one is missing, the method returns null before the earlier
        // controller or scope is touched, so that video keeps running.
        val title = assets.provideTitle(onAssetClick) ?: return null
        val iconImage = assets.provideIcon(onAssetClick) ?: return null
        val downloadText = assets.provideCTAText(onAssetClick) ?: return null
        // Asset id under which the video is stored; also reported on playback errors.
        val videoAssetId = NativeAdOrtbRequestRequirements.VIDEO_ID
        val videoAsset = assets.videos[videoAssetId] ?: return null

        // Releases the previous controller and cancels its scope, so that a repeated call does not
        // leave the old event collection running beside the new one.
        destroy()

        val videoScope = MainScope()
        scope = videoScope

        // The video starts muted (initial volume 0) with its controls hidden, and impression
        // measurement is tied to `show`.
        val controller = AdController(
            vastAd = videoAsset.vastAd,
            externalLinkHandler = externalLinkHandler,
            activity = activity,
            customUserEventBuilderService = customUserEventBuilderService,
            measureImpressionOnShow = true,
            showVideoControlsOnStartup = false,
            initialVolume = 0,
            defaultVastSkipOffset = 0,
            defaultVpaidSkipOffset = 0,
            clickOnWholeScreenWhenNoCtaUrl = false,
            applyFullOpacityOnEnd = false
        )
        vastAdController = controller

        // Error reports the video asset id, Skip reports false and Complete reports true. All
        // other events are ignored. Collection lasts until `destroy` cancels the scope.
        controller.event.onEach { event ->
            when (event) {
                AdControllerEvent.Error -> onError(videoAssetId)
                AdControllerEvent.Skip -> onVastCompletionStatus(false)
                AdControllerEvent.Complete -> onVastCompletionStatus(true)
                else -> Unit
            }
        }.launchIn(videoScope)

        controller.show()

        return NativeAdComposeViewWrapper(activity) { modifier ->
            NativeMediumVideo(
                modifier = modifier,
                data = NativeMediumVideoData(
                    video = NativeMediumVideoData.Video(
                        controller = controller,
                        onClick = createOnClick(videoAsset, onAssetClick),
                    ),
                    title = title,
                    sponsored = assets.provideSponsored(onAssetClick),
                    iconImage = iconImage,
                    rating = assets.provideRating(onAssetClick),
                    downloadText = downloadText,
                    privacyOnClick = createPrivacyOnClick(privacyButtonRequired, onPrivacyClick),
                    mainLinkOnClick = createContainerOnClick(onAssetClick)
                )
            )
        }
    }

    /**
     * The controller is destroyed before its scope is cancelled. Because both fields are nulled, a
     * second call does nothing.
     */
    override fun destroy() {
        vastAdController?.destroy()
        vastAdController = null
        scope?.cancel()
        scope = null
    }
}
