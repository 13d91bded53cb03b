/*
 * Defines the renderer's load contract, with loaded state as a flow and three load outcomes, and
 * the provider that builds a native ad view from prepared assets and reports asset clicks, video
 * completion and errors through callbacks. An identity URL transformer is also given for callers
 * that change no tracking URL.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

interface AdLoad {
    val isLoaded: StateFlow<Boolean>

    fun load(timeout: Duration, listener: Listener?)

    interface Listener {
        fun onLoad()

        fun onLoadTimeout()

        fun onLoadError()
    }
}

val doNotTransformUrl: (url: String) -> String = { it }

// Null when a required asset is missing.
interface NativeAdViewProvider {
    fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (Int) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        privacyButtonRequired: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (Int) -> Unit,
    ): View?

    fun destroy()
}
