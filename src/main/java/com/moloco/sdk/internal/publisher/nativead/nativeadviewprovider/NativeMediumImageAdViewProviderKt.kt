@file:JvmName("NativeMediumImageAdViewProviderKt")

package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeOrtbResponse
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets

/**
 * Returns null when no image is stored under asset id 1; clicks report that asset through
 * onAssetIdClick.
 */
fun PreparedNativeAssets.provideMainImage(
    onAssetIdClick: (Int) -> Unit,
): NativeTemplateBaseData.Image? =
    // The main image is stored under asset id 1.
    images[1]?.let {
        // The image is shown from its precached URI.
        NativeTemplateBaseData.Image(
            imageUrl = it.precachedAssetUri,
            onImageClick = createOnClick(it, onAssetIdClick),
        )
    }

fun PreparedNativeAssets.provideIcon(onAssetIdClick: (Int) -> Unit): NativeTemplateBaseData.Image? =
    images[NativeAdOrtbRequestRequirements.ICON_ID]?.let {
        NativeTemplateBaseData.Image(imageUrl = it.precachedAssetUri, onImageClick = createOnClick(it, onAssetIdClick))
    }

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
            NativeTemplateBaseData.Rating(stars = it, onClick = createOnClick(asset, onAssetIdClick))
        }
    }

private fun PreparedNativeAssets.provideText(
    assetId: Int,
    onAssetIdClick: (Int) -> Unit,
    text: (NativeOrtbResponse.Asset) -> String?,
): NativeTemplateBaseData.Text? =
    allNonFailedAssets[assetId]?.let { asset ->
        text(asset.originAsset)?.let { NativeTemplateBaseData.Text(text = it, onClick = createOnClick(asset, onAssetIdClick)) }
    }

internal fun createOnClick(asset: PreparedNativeAssets.Asset, onAssetIdClick: (Int) -> Unit): () -> Unit =
    { onAssetIdClick(asset.originAsset.id) }

internal fun createPrivacyOnClick(enabled: Boolean, onPrivacyClick: () -> Unit): (() -> Unit)? =
    if (enabled) onPrivacyClick else null

// No asset has this id, so the ad falls back to its root link.
private const val CONTAINER_ASSET_ID = -1

internal fun createContainerOnClick(onAssetClick: (Int) -> Unit): () -> Unit = { onAssetClick(CONTAINER_ASSET_ID) }
