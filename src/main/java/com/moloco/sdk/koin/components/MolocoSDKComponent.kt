/*
 * Sets up the SDK's dependency-injection entry point. Constructing it initialises the Moloco Koin
 * context from an Android Context, then the Xenoss context on top of it, and exposes services
 * resolved from that context. The companion holds one shared instance that must be assigned before
 * it is read.
 */
package com.moloco.sdk.koin.components

import android.content.Context
import com.moloco.sdk.Init
import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.koin.XenossKoinContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Dependency injection component used to access Moloco SDK internals
 */
class MolocoSDKComponent(context: Context) : KoinComponent {

    companion object {
        /**
         * Reading this before assignment throws UninitializedPropertyAccessException, and this
         * class never assigns it, so callers can check isSDKComponentInitialized first.
         */
        lateinit var component: MolocoSDKComponent

        fun isSDKComponentInitialized() = ::component.isInitialized
    }

    init {
        // getKoin() reads this context, so it must be ready before the next line and before any
        // injected property is read.
        MolocoSDKKoinContext.init(context)
        /**
         * [XenossKoinContext] depends on [MolocoSDKKoinContext] so should be initialized AFTER it.
         */
        XenossKoinContext.init(getKoin())
    }

    /**
     * Each inject() delegate resolves lazily on first access, through getKoin().
     */
    val appInfoService: AppInfoService by inject()

    val deviceInfoService: DeviceInfoService by inject()

    val audioService: AudioService by inject()

    val userTrackerService: UserTrackerService by inject()

    val initTrackingApi: InitTrackingApi by inject()

    val initService: InitService by inject()

    val userEventConfigService: CustomUserEventConfigService by inject()

    val customUserEventBuilderService: CustomUserEventBuilderService by inject()

    val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker by inject()

    fun adFactory(initResponse: Init.SDKInitResponse): AdFactory {
        // A fresh delegate is made per call with initResponse as the definition parameter, and
        // reading it on return resolves it at once.
        val _adFactory: AdFactory by inject {
            parametersOf(initResponse)
        }
        return _adFactory
    }

    /**
     * Built directly rather than through Koin, giving a new object on each call.
     */
    fun persistentHttpRequest(): PersistentHttpRequest = PersistentHttpRequest()

    /**
     * Routes all resolution to the SDK's own context instead of the global Koin instance.
     */
    override fun getKoin(): Koin = MolocoSDKKoinContext.getKoin()
}
