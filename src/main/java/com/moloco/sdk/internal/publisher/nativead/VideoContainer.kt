/*
 * Hosts a VAST video ad inside a plain FrameLayout by building a Compose renderer when the
 * container is constructed and stretching it over the whole container. All three click targets of
 * the renderer forward to the single onClick passed in. The compose child is held in videoView so
 * that destroyUnderlyingVideoComposeView can detach it and dispose its composition. After that
 * call the container is empty and the reference is gone.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeAdComposeViewWrapper
import com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoMuteButton
import com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoPlaybackControlUI
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultPlaybackControl

/**
 * The only constructor takes an Activity plus ad arguments rather than the standard View
 * constructors, so this view cannot be inflated from XML and the lint check is silenced.
 */
@SuppressLint("ViewConstructor")
internal class VideoContainer(
    activity: Activity,
    vastAdController: AdController,
    onClick: () -> Unit,
) : FrameLayout(activity) {
    /**
     * Nullable so that destroy can drop it; null means the composition has already been disposed
     * or never finished building.
     */
    private var videoView: ComposeView? = null

    init {
        // Runs on this container before the compose child is added to it.
        applyVanillaActivityAndJetpackComposeCompatibility(this)

        // The wrapper hands the renderer a fillMaxSize modifier, and the black background covers
        // any area the video itself leaves uncovered.
        videoView =
            NativeAdComposeViewWrapper(activity) { modifier ->
                VastRenderer(
                    context = vastAdController,
                    modifier = modifier,
                    overallBackgroundColor = Color.Black,
                    onClick = OverrideVastContainerOnClick(onClick, onClick, onClick),
                    muteButtonContent = nativeVideoMuteButton(),
                    playbackControl = defaultPlaybackControl(nativeVideoPlaybackControlUI)
                )
            }.also {
                // MATCH_PARENT in both directions makes the compose view take the container's full
                // size, whatever size the host gives it.
                addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
    }

    /**
     * Detaches the compose view first, then disposes its composition and drops the reference, so a second
     * call does nothing.
     */
    fun destroyUnderlyingVideoComposeView() {
        removeAllViews()

        // Safe-call because a repeated call finds the field already null.
        videoView?.disposeComposition()
        videoView = null
    }
}
