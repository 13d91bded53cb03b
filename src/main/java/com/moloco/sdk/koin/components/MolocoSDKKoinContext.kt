/*
 * Holds the SDK's own Koin application, which init builds from a context. Services are singles,
 * made on first request and then shared, while AdFactory is a factory that takes an init response
 * as a parameter and receives its lifecycle tracker, user event builder and audio service from the
 * container. init must run before getKoin.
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
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import org.koin.dsl.module

// Kept apart from any Koin that the host app starts.
internal object MolocoSDKKoinContext {
    /**
     * Unset until init runs; getKoin before then throws UninitializedPropertyAccessException.
     */
    private lateinit var koinApplication: KoinApplication

    fun init(context: Context) {
        // Each call replaces the whole application, so singles made earlier are not shared with
        // the new one.
        koinApplication = koinApplication {
            modules(
                module {
                    // The application context is the Context that get() resolves, as for
                    // AudioService below.
                    single { context.applicationContext }
                    single { AppInfoService() }
                    single { DeviceInfoService() }
                    single { AudioService(get()) }
                    single { UserTrackerService() }
                    single { InitTrackingApi() }
                    single { InitService() }
                    single { AnalyticsApplicationLifecycleTracker() }
                    // Each request makes a new AdFactory; the caller passes the init response as a
                    // parameter, and the three get() calls resolve by constructor parameter type.
                    factory { (initResponse: Init.SDKInitResponse) -> AdFactory(initResponse, get(), get(), get()) }
                },
            )
        }
    }

    fun getKoin(): Koin = koinApplication.koin
}
