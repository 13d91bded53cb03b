/*
 * Draws a video ad in Compose from an AdController's state flows. The video keeps its aspect ratio
 * and sits centred over a tappable background, with a mute toggle at the top end and a playback
 * control at the bottom start. A tap goes to one of three callbacks, chosen by where it lands and
 * whether the video has finished.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController

/**
 * Holds the three tap handlers VastRenderer picks from: one for the video before it completes, one
 * for the video after, and one for the area around it.
 */
class OverrideVastContainerOnClick(
    val onVideoClick: () -> Unit,
    val onCompletedVideoClick: () -> Unit,
    val onBackgroundClick: () -> Unit,
)

// A toggle's look: its state (muted, or playing) and what a tap on it does.
typealias ToggleButtonContent = @Composable (on: Boolean, onClick: () -> Unit) -> Unit

@Composable
internal fun VastRenderer(
    context: AdController,
    modifier: Modifier,
    overallBackgroundColor: Color,
    onClick: OverrideVastContainerOnClick,
    muteButtonContent: ToggleButtonContent,
    playbackControl: @Composable (AdController) -> Unit,
) {
    // Each flow is collected as Compose state, so a new value recomposes the renderer, which picks
    // the click handler and toggle state again.
    val isCompleted by context.isCompleted.collectAsState()
    val isMuted by context.isMuted.collectAsState()
    val aspectRatio by context.aspectRatio.collectAsState()
    Box(modifier.background(overallBackgroundColor).clickable(onClick = onClick.onBackgroundClick)) {
        // The inner box is sized by aspectRatio and lies above the outer box, so a tap on the
        // video reaches its own handler rather than onBackgroundClick.
        Box(
            Modifier
                .align(Alignment.Center)
                .aspectRatio(aspectRatio)
                .clickable(onClick = if (isCompleted) onClick.onCompletedVideoClick else onClick.onVideoClick),
        ) {
            // The factory runs only when the view is first created, so the SurfaceView is attached
            // to the controller once and not on each recomposition.
            AndroidView(factory = { SurfaceView(it).also(context::attach) }, Modifier.fillMaxSize())
        }
        Box(Modifier.align(Alignment.TopEnd)) { muteButtonContent(isMuted, context::toggleMute) }
        Box(Modifier.align(Alignment.BottomStart)) { playbackControl(context) }
    }
}

/**
 * Turns a toggle look into a playback control: the toggle shows the controller's playing state,
 * and a tap calls togglePlay.
 */
internal fun defaultPlaybackControl(ui: ToggleButtonContent): @Composable (AdController) -> Unit = { controller ->
    val isPlaying by controller.isPlaying.collectAsState()
    ui(isPlaying, controller::togglePlay)
}
