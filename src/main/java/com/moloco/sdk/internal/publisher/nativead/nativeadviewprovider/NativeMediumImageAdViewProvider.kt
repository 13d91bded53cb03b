package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImage
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImageData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Builds the medium image template from prepared assets, or returns null when a required asset is
 * missing.
 */
internal class NativeMediumImageAdViewProvider : NativeAdViewProvider {
    override fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (Int) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        privacyEnabled: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (Int) -> Unit,
    ): View? {
        // Main image, title, icon and call-to-action text are required; if any is missing, no view
        // is built and null is returned.
        val mainImage = assets.provideMainImage(onAssetClick) ?: return null
        val headline = assets.provideTitle(onAssetClick) ?: return null
        val icon = assets.provideIcon(onAssetClick) ?: return null
        val cta = assets.provideCTAText(onAssetClick) ?: return null
        // Sponsored text and rating are optional and may be null in the template data.
        val advertiser = assets.provideSponsored(onAssetClick)
        val rating = assets.provideRating(onAssetClick)

        // Both click handlers are made once, before composition, and captured by the content
        // lambda.
        val privacyOnClick = createPrivacyOnClick(privacyEnabled, onPrivacyClick)
        val mainLinkOnClick = createContainerOnClick(onAssetClick)

        return NativeAdComposeViewWrapper(activity) { modifier ->
            NativeMediumImage(
                modifier = modifier,
                mediumImageData =
                    NativeMediumImageData(
                        mainImage = mainImage,
                        headline = headline,
                        advertiser = advertiser,
                        icon = icon,
                        rating = rating,
                        cta = cta,
                        privacyOnClick = privacyOnClick,
                        mainLinkOnClick = mainLinkOnClick,
                    ),
            )
        }
    }

    override fun destroy() {
        // No references to the composables are kept, so there is nothing to release here.
    }
}
