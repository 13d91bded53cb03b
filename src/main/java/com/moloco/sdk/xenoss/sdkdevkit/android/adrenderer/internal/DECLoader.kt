/*
 * Declares a suspending, invocable loader that turns a deferred DEC into a DEC.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

internal interface DECLoader {
    suspend operator fun invoke(deferredDec: DEC): DEC
}
