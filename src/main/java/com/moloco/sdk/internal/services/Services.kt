/*
 * Provides the audio service, which reports whether the music stream's volume is zero, and empty
 * service types that Koin registers.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.media.AudioManager

class AudioService(private val context: Context) {
    fun isMediaVolumeOnMute(): Boolean =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC) == 0
}

class AnalyticsApplicationLifecycleTracker

class AppInfoService

class DeviceInfoService
