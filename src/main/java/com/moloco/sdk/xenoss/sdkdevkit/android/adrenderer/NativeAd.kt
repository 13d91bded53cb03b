package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Creates a [NativeAd] instance.
 */
public fun NativeAd(
    activity: Activity,
    adm: String,
    scope: CoroutineScope = MainScope(),
    externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(activity),
    impressionTrackingUrlTransformer: (url: String) -> String = doNotTransformUrl,
): NativeAd {
    // Each call builds a new implementation; the default scope is a fresh MainScope, so a caller
    // that omits scope gets one that nothing in this function ever cancels.
    return NativeAdImpl(activity, adm, scope, externalLinkHandler, impressionTrackingUrlTransformer)
}

interface NativeAd : AdLoad {
    val preparedAssets: PreparedNativeAssets?

    val privacyButtonRequired: Boolean

    /**
     * Opens the asset's link, or the ad's root link for a null or unknown id, and tracks the
     * click; false when there is no link to open.
     */
    fun handleAssetClick(assetId: Int?): Boolean

    fun handlePrivacyClick()

    fun trackImpression()
}
