/*
 * Registers the two custom user event services as singletons in a given Koin instance, so later
 * lookups share one instance of each.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core.koin

import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import org.koin.core.Koin
import org.koin.dsl.module

internal object XenossKoinContext {
    /**
     * Works with any Koin instance; each call loads a new module that holds both definitions.
     */
    fun init(koin: Koin) = koin.loadModules(
        listOf(
            module {
                single { CustomUserEventConfigService() }
                single { CustomUserEventBuilderService() }
            },
        ),
    )
}
