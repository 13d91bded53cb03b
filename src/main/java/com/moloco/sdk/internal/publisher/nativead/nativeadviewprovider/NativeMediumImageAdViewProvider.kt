/*
 * Turns prepared native assets into a Compose view laid out with the medium-image template. Each
 * asset is looked up by its fixed request id, either in the images map or in allNonFailedAssets.
 * Every click handler reports an id through the same onAssetClick callback: asset clicks pass the
 * asset's own id, and the container passes -1. The privacy callback is handed on only when a
 * privacy button is required.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImage
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImageData
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeOrtbResponse
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class NativeMediumImageAdViewProvider : NativeAdViewProvider {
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
        // Main image, title, icon and CTA are required, so any one of them missing ends the call
        // with null and no view is built. For example, a CTA asset absent from allNonFailedAssets
        // yields null even when the image is present. Sponsored text and rating may stay null.
        val mainImage = assets.provideMainImage(onAssetClick) ?: return null
        val headline = assets.provideTitle(onAssetClick) ?: return null
        val icon = assets.provideIcon(onAssetClick) ?: return null
        val cta = assets.provideCTAText(onAssetClick) ?: return null
        val advertiser = assets.provideSponsored(onAssetClick)
        val rating = assets.provideRating(onAssetClick)

        val privacyOnClick = createPrivacyOnClick(privacyButtonRequired, onPrivacyClick)
        val mainLinkOnClick = createContainerOnClick(onAssetClick)

        // Each call returns a new ComposeView, and the data built above is captured in the content
        // lambda.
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

/**
 * Returns null when no main image is stored; clicks report that asset through
 * onAssetIdClick.
 */
fun PreparedNativeAssets.provideMainImage(
    onAssetIdClick: (Int) -> Unit,
): NativeTemplateBaseData.Image? =
    images[NativeAdOrtbRequestRequirements.MAIN_IMAGE_ID]?.let {
        NativeTemplateBaseData.Image(
            imageUrl = it.precachedAssetUri,
            onImageClick = createOnClick(it, onAssetIdClick),
        )
    }

/**
 * Like the main image, the icon is read from the images map, so it comes with a precached URI.
 */
fun PreparedNativeAssets.provideIcon(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Image? =
    images[NativeAdOrtbRequestRequirements.ICON_ID]?.let {
        NativeTemplateBaseData.Image(imageUrl = it.precachedAssetUri, onImageClick = createOnClick(it, onAssetIdClick))
    }

/**
 * Title text comes from the asset's title field, while description, sponsored and CTA read its
 * data field.
 */
fun PreparedNativeAssets.provideTitle(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Text? =
    provideText(NativeAdOrtbRequestRequirements.TITLE_ID, onAssetIdClick) { it.title }

fun PreparedNativeAssets.provideDescription(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Text? =
    provideText(NativeAdOrtbRequestRequirements.DESCRIPTION_ID, onAssetIdClick) { it.data }

fun PreparedNativeAssets.provideSponsored(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Text? =
    provideText(NativeAdOrtbRequestRequirements.SPONSORED_ID, onAssetIdClick) { it.data }

fun PreparedNativeAssets.provideCTAText(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Text? =
    provideText(NativeAdOrtbRequestRequirements.CTA_ID, onAssetIdClick) { it.data }

/**
 * Null when the rating asset is absent or its value is not a number.
 */
fun PreparedNativeAssets.provideRating(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Rating? =
    allNonFailedAssets[NativeAdOrtbRequestRequirements.RATING_ID]?.let { asset ->
        asset.originAsset.data?.toFloatOrNull()?.let {
            // A data value of "4.5" gives stars = 4.5f. A value such as "five" fails toFloatOrNull
            // and makes the whole result null.
            NativeTemplateBaseData.Rating(stars = it, onClick = createOnClick(asset, onAssetIdClick))
        }
    }

/**
 * Returns null when the asset is absent or the selector returns null for it. Otherwise the text is
 * wrapped with a click that reports the asset's id.
 */
private fun PreparedNativeAssets.provideText(
    assetId: Int,
    onAssetIdClick: (Int) -> Unit,
    text: (NativeOrtbResponse.Asset) -> String?,
): NativeTemplateBaseData.Text? =
    allNonFailedAssets[assetId]?.let { asset ->
        text(asset.originAsset)?.let { NativeTemplateBaseData.Text(text = it, onClick = createOnClick(asset, onAssetIdClick)) }
    }

/**
 * The id comes from originAsset rather than from the key used for the lookup, and it is read only
 * when the click fires.
 */
internal fun createOnClick(asset: PreparedNativeAssets.Asset, onAssetIdClick: (Int) -> Unit): () -> Unit =
    { onAssetIdClick(asset.originAsset.id) }

/**
 * Returns the callback unchanged when enabled and null otherwise, so the template data has no
 * privacy handler when none is required.
 */
internal fun createPrivacyOnClick(enabled: Boolean, onPrivacyClick: () -> Unit): (() -> Unit)? =
    if (enabled) onPrivacyClick else null

// No asset has this id, so the ad falls back to its root link.
private const val CONTAINER_ASSET_ID = -1

/**
 * Container clicks use the same callback as asset clicks and are told apart only by the -1 id.
 */
internal fun createContainerOnClick(onAssetClick: (Int) -> Unit): () -> Unit = { onAssetClick(CONTAINER_ASSET_ID) }
