/*
 * Gives a view tree the lifecycle and saved-state owners Compose needs when the hosting activity
 * supplies none. Each owner is set on the root view only where lookup from the view finds none, so
 * any existing owner is kept, and a new owner is restored and moved to resumed as soon as it is
 * made.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

// A plain android.app.Activity gives Compose no lifecycle or saved-state owner: the root gets them.
internal fun applyVanillaActivityAndJetpackComposeCompatibility(view: View) {
    view.addOnAttachStateChangeListener(ViewOnAttachStateChangeListener)
}

internal fun View.trySetViewTreeLifecycleOwnerAndSavedStateRegistryController() {
    // One owner fills both roles, and it is made even when neither one is missing.
    val owner = VanillaOwner()
    // Set on rootView, so each view in the tree finds it by lookup.
    if (findViewTreeLifecycleOwner() == null) rootView.setViewTreeLifecycleOwner(owner)
    if (findViewTreeSavedStateRegistryOwner() == null) rootView.setViewTreeSavedStateRegistryOwner(owner)
}

// Always resumed: the hosting activity gives no lifecycle to follow.
private class VanillaOwner : SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val controller = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = controller.savedStateRegistry

    init {
        // Restore runs first, with no saved state, because the controller rejects a restore once
        // the lifecycle has started.
        controller.performRestore(null)
        // Goes straight to resumed and is never moved down, so it never reports stop or destroy.
        registry.currentState = Lifecycle.State.RESUMED
    }
}
