/*
 * Builds the small native ad template, which has no video. The title, icon and call-to-action text
 * are required, and the method returns null if any is missing. Sponsored, rating and the click
 * handlers are resolved in the same call, and the Compose content lambda captures them. No
 * controller or coroutine scope is created, so `destroy` has nothing to release.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmall
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class NativeSmallAdViewProvider : NativeAdViewProvider {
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
        // If any of these three is absent, no view is built and the method returns null.
        val title = assets.provideTitle(onAssetClick) ?: return null
        val iconImage = assets.provideIcon(onAssetClick) ?: return null
        val downloadText = assets.provideCTAText(onAssetClick) ?: return null
        // Unlike the three assets above, sponsored and rating do not cancel the view when absent;
        // they are passed to the template as they come.
        val sponsored = assets.provideSponsored(onAssetClick)
        val rating = assets.provideRating(onAssetClick)
        // Both handlers are built once, here, outside the content lambda, so later runs of the
        // Compose content reuse the same instances.
        val privacyOnClick = createPrivacyOnClick(privacyButtonRequired, onPrivacyClick)
        val mainLinkOnClick = createContainerOnClick(onAssetClick)
        return NativeAdComposeViewWrapper(activity) {
            NativeSmall(
                modifier = it,
                data = NativeTemplateBaseData(
                    title = title,
                    sponsored = sponsored,
                    iconImage = iconImage,
                    rating = rating,
                    downloadText = downloadText,
                    privacyOnClick = privacyOnClick,
                    mainLinkOnClick = mainLinkOnClick
                )
            )
        }
    }

    /**
     * There is nothing to release, because this provider keeps no state between calls.
     */
    override fun destroy() {
        // No-op
    }
}
