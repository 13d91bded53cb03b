/*
 * Reports a view's visibility by running collectLatestIsAttachedWindow inside a channel flow, then
 * passing the result through conflateDistinctMain.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

internal class ViewVisibilityTrackerImpl() : ViewVisibilityTracker {
    override fun isVisibleFlow(view: View): Flow<Boolean> {
        // Each collector runs this block afresh.
        return channelFlow {
            collectLatestIsAttachedWindow(view)
        }.conflateDistinctMain()
    }
}
