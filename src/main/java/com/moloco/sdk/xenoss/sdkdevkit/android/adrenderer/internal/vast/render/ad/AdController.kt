package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class AdControllerEvent { Error, Skip, Complete }

/**
 * Plays a VAST ad's media file and reports its impression, completion and errors. The skip, VPAID,
 * whole-screen click and opacity options are accepted for the callers' sake; both turn them off.
 */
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
    private var impressionSent = false
    private val _event = MutableSharedFlow<AdControllerEvent>(extraBufferCapacity = 8)
    val event: Flow<AdControllerEvent> = _event
    private val _isMuted = MutableStateFlow(mute)
    val isMuted: StateFlow<Boolean> = _isMuted
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    private val _isCompleted = MutableStateFlow(false)
    val isCompleted: StateFlow<Boolean> = _isCompleted
    private val _aspectRatio = MutableStateFlow(16f / 9f)
    val aspectRatio: StateFlow<Float> = _aspectRatio

    fun show() {
        if (measureImpressionOnShow) sendImpression()
        setVolume()
        player.setOnPreparedListener { play() }
        player.setOnVideoSizeChangedListener { _, width, height ->
            if (width > 0 && height > 0) _aspectRatio.value = width.toFloat() / height
        }
        player.setOnCompletionListener {
            _isPlaying.value = false
            _isCompleted.value = true
            vastAd.completeTrackingUrls.forEach(httpRequest::send)
            _event.tryEmit(AdControllerEvent.Complete)
        }
        player.setOnErrorListener { _, _, _ ->
            _isPlaying.value = false
            vastAd.errorUrl?.let(httpRequest::send)
            _event.tryEmit(AdControllerEvent.Error)
        }
        player.setDataSource(vastAd.mediaFileUrl)
        player.prepareAsync()
    }

    // The player draws on the view's surface once the view has one.
    fun attach(view: TextureView) {
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) =
                player.setSurface(Surface(texture))

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
    }

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        setVolume()
    }

    fun togglePlay() {
        if (_isPlaying.value) {
            player.pause()
            _isPlaying.value = false
        } else {
            play()
        }
    }

    fun destroy() {
        _isPlaying.value = false
        player.release()
    }

    private fun play() {
        _isCompleted.value = false
        player.start()
        _isPlaying.value = true
        sendImpression()
    }

    private fun sendImpression() {
        if (impressionSent) return
        impressionSent = true
        vastAd.impressionUrls.forEach(httpRequest::send)
    }

    private fun setVolume() = (if (_isMuted.value) 0f else 1f).let { player.setVolume(it, it) }
}
