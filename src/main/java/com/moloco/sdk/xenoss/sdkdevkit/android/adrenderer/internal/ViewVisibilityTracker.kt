package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import kotlinx.coroutines.flow.Flow

/**
 * Reports a view's visibility as a cold flow, so each collector starts its own tracking and may
 * collect again after the flow has closed.
 */
internal interface ViewVisibilityTracker {
    /**
     * A cold flow that emits Boolean visibility state of a view
     * and closes when the view is detached from window.
     *
     * If flow is closed, it's allowed to reopen again.
     *
     * true - the view is visible
     * false - the view is hidden.
     *
     * Hidden is define as:
     * 1. View is not visible via its [ViewParent]s
     * or
     * 2. View is detached from a window.
     *
     */
    fun isVisibleFlow(view: View): Flow<Boolean>
}
