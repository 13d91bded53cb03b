@file:JvmName("NativeMediumImageAdViewProviderKt")

package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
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
