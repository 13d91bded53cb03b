package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View

/**
 * Custom [View.OnAttachStateChangeListener] that sets up the view tree lifecycle owner
 * and saved state registry controller once a view is attached to a window.
 */
internal object ViewOnAttachStateChangeListener : View.OnAttachStateChangeListener {
    /**
     * Setup is deferred until attach, since the view tree owners can only be set up once a window
     * exists.
     */
    override fun onViewAttachedToWindow(v: View) {
        v.trySetViewTreeLifecycleOwnerAndSavedStateRegistryController()
    }

    /**
     * Detaching deliberately does nothing, leaving whatever was set on attach in place.
     */
    override fun onViewDetachedFromWindow(v: View) = Unit
}
