/*
 * Checks the visibility flow of a view. It must emit true while the view is shown, false when its
 * parent is hidden, and true when it is shown again. Once the view is removed, it must emit a
 * final false and then complete.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.moloco.sdk.idleUntil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewVisibilityTrackerImplTest {
    @Test
    fun followsVisibilityUntilDetached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        val view = View(activity)
        // A 100 by 100 size gives the view an area that can be seen.
        parent.addView(view, 100, 100)
        activity.setContentView(parent)
        val seen = mutableListOf<Boolean>()
        var done = false
        // MainScope runs on the main looper, which idleUntil advances.
        MainScope().launch {
            ViewVisibilityTrackerImpl().isVisibleFlow(view).collect { seen += it }
            // Set only once collect returns, which happens after the flow completes.
            done = true
        }
        idleUntil { seen == listOf(true) }
        parent.visibility = View.GONE
        idleUntil { seen == listOf(true, false) }
        parent.visibility = View.VISIBLE
        idleUntil { seen == listOf(true, false, true) }
        parent.removeView(view)
        idleUntil { done }
        assertEquals(listOf(true, false, true, false), seen)
    }
}
