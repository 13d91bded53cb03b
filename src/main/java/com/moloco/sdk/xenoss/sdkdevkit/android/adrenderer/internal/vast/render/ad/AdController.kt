/*
 * Plays one VAST video through a MediaPlayer and fires its tracking. show wires the player's
 * listeners and starts async preparation, after which playback begins without another call; attach
 * lends a SurfaceView's surface to the player, and the toggles and destroy change state from the
 * UI. Muted, playing, completed and aspect-ratio states are state flows, and errors and completion
 * are also emitted as events. The impression is sent once, on show when measureImpressionOnShow is
 * set and otherwise on the first play, while completion and error URLs are sent each time they
 * occur.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.app.Activity
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

enum class AdControllerEvent { Error, Skip, Complete }

// Skip, VPAID, whole-screen click and opacity are accepted for the callers, which turn them off.
internal class AdController(
    private val vastAd: VastAd,
    externalLinkHandler: ExternalLinkHandler,
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    mute: Boolean = true,
    showVideoControlsOnStartup: Boolean,
    initialVolume: Int,
    defaultVastSkipOffset: Int,
    defaultVpaidSkipOffset: Int,
    clickOnWholeScreenWhenNoCtaUrl: Boolean,
    applyFullOpacityOnEnd: Boolean,
    private val measureImpressionOnShow: Boolean = false,
) {
    private val httpRequest = PersistentHttpRequest()
    private val player = MediaPlayer()
    /**
     * Keeps the impression to a single send across replays and toggles.
     */
    private var impressionSent = false
    /**
     * Set before release so a surface destroyed later leaves the released player alone.
     */
    private var released = false
    /**
     * With no collector an event is dropped; with a slow collector up to 8 wait in the buffer
     * before tryEmit fails.
     */
    private val _event = MutableSharedFlow<AdControllerEvent>(extraBufferCapacity = 8)
    val event: Flow<AdControllerEvent> = _event

    val isMuted = MutableStateFlow(mute)
    val isPlaying = MutableStateFlow(false)
    val isCompleted = MutableStateFlow(false)
    /**
     * Starts at 16:9 and follows the video's size once known; 1280 by 720 gives about 1.78.
     */
    val aspectRatio = MutableStateFlow(16f / 9f)

    fun show() {
        if (measureImpressionOnShow) sendImpression()
        setVolume()
        // Playback begins as soon as preparation ends.
        player.setOnPreparedListener { play() }
        // Zero sizes, reported while the size is unknown, are ignored.
        player.setOnVideoSizeChangedListener { _, width, height ->
            if (width > 0 && height > 0) aspectRatio.value = width.toFloat() / height
        }
        player.setOnCompletionListener {
            isPlaying.value = false
            isCompleted.value = true
            // Completion tracking is sent again on each completion.
            vastAd.completeTrackingUrls.forEach(httpRequest::send)
            _event.tryEmit(AdControllerEvent.Complete)
        }
        // The lambda returns tryEmit's Boolean, which MediaPlayer reads as handled: true keeps the
        // completion listener from running, while false, from a full buffer, lets completion run
        // after the error.
        player.setOnErrorListener { _, _, _ ->
            isPlaying.value = false
            vastAd.errorUrl?.let(httpRequest::send)
            _event.tryEmit(AdControllerEvent.Error)
        }
        // setDataSource needs an idle player, so show is run once per controller.
        player.setDataSource(vastAd.mediaFileUrl)
        // Preparation does not block; the prepared listener then calls play.
        player.prepareAsync()
    }

    // The player draws on the view's surface while it has one; the view may outlive the player.
    fun attach(view: SurfaceView) = view.holder.addCallback(
        object : SurfaceHolder.Callback {
            // The player draws on each surface as it is created.
            override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // After destroy the player is released and must not be touched, so the display is
                // cleared only before that.
                if (!released) player.setDisplay(null)
            }
        },
    )

    fun toggleMute() {
        // State flips first so setVolume reads the new value.
        isMuted.value = !isMuted.value
        setVolume()
    }

    /**
     * Resuming goes through play, which clears completed; after completion, start plays again from
     * the beginning.
     */
    fun togglePlay() {
        if (isPlaying.value) {
            player.pause()
            isPlaying.value = false
        } else {
            play()
        }
    }

    /**
     * isPlaying is cleared so the UI shows paused; released is never reset, so the controller
     * serves one video only.
     */
    fun destroy() {
        isPlaying.value = false
        released = true
        player.release()
    }

    private fun play() {
        isCompleted.value = false
        // The impression goes with the first start.
        player.start()
        isPlaying.value = true
        sendImpression()
    }

    private fun sendImpression() {
        if (impressionSent) return
        impressionSent = true
        vastAd.impressionUrls.forEach(httpRequest::send)
    }

    /**
     * Muted sets volume 0 on both channels and unmuted sets full volume, with the system media
     * volume still applied on top.
     */
    private fun setVolume() = (if (isMuted.value) 0f else 1f).let { player.setVolume(it, it) }
}
