/*
 * Builds native ads for mediation from services that Koin supplies. The lifecycle tracker, user
 * event builder and audio service are held for the factory's whole life and handed to each ad it
 * creates, while the activity and ad unit id come with each call.
 */
package com.moloco.sdk.internal

import android.app.Activity
import com.moloco.sdk.Init
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationImpl
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

class AdFactory internal constructor(
    initResponse: Init.SDKInitResponse,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val audioService: AudioService,
) {
    /**
     * Each call makes a new ad with its own link handler bound to the given activity and the
     * default asset requirements, so ads share the services but never the handler.
     */
    fun createNativeAdForMediation(activity: Activity, adUnitId: String): NativeAdForMediation =
        NativeAdForMediationImpl(
            activity,
            appLifecycleTrackerService,
            customUserEventBuilderService,
            audioService,
            adUnitId,
            ExternalLinkHandler(activity),
            NativeAdOrtbRequestRequirements.Requirements(),
        )
}
