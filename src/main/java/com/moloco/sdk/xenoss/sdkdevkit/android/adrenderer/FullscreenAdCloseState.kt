package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import kotlinx.coroutines.flow.StateFlow

/**
 * An interface used when forcibly closing fullscreen ads.
 */
interface FullscreenAdCloseState {
    /**
     * A flow indicating whether the ad is forcibly closed or not.
     */
    val isAdForciblyClosed: StateFlow<Boolean>
}
