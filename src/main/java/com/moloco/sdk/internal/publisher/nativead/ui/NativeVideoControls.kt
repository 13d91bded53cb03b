/*
 * Supplies the button content for the native video's mute and play controls, each a plain button
 * whose label names the action its click will take.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.material.Button
import androidx.compose.material.Text
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.ToggleButtonContent

internal fun nativeVideoMuteButton(): ToggleButtonContent = { muted, onClick ->
    Button(onClick) { Text(if (muted) "Unmute" else "Mute") }
}

internal val nativeVideoPlaybackControlUI: ToggleButtonContent = { playing, onClick ->
    Button(onClick) { Text(if (playing) "Pause" else "Play") }
}
