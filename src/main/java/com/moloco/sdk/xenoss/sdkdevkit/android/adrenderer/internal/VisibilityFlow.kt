/*
 * Turns a view's on-screen visibility into a flow of booleans. The producer hooks the view tree's
 * layout and scroll listeners only while the view is attached and sends a value on each callback;
 * detaching removes them, sends false and ends the flow. The helper conflates values, drops
 * repeats and runs everything upstream on the main thread.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

// Sends the visibility on every layout and scroll while attached; false and closes on detach.
internal suspend fun ProducerScope<Boolean>.collectLatestIsAttachedWindow(view: View) {
    // Visible means shown with a non-empty on-screen rectangle; trySend does not suspend, so a
    // value that cannot be sent is dropped.
    val send = { trySend(view.isShown && view.getGlobalVisibleRect(Rect())); Unit }
    val layout = ViewTreeObserver.OnGlobalLayoutListener(send)
    val scroll = ViewTreeObserver.OnScrollChangedListener(send)
    // Removes both listeners from the view's current tree observer, the one they were added to
    // while attached.
    fun unobserve() = view.viewTreeObserver.run { removeOnGlobalLayoutListener(layout); removeOnScrollChangedListener(scroll) }
    val attach = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            v.viewTreeObserver.run { addOnGlobalLayoutListener(layout); addOnScrollChangedListener(scroll) }
            send()
        }

        override fun onViewDetachedFromWindow(v: View) {
            unobserve()
            trySend(false)
            close()
        }
    }
    view.addOnAttachStateChangeListener(attach)
    // An already attached view gets its listeners and a first value now, since the attach callback
    // will not fire for it.
    if (view.isAttachedToWindow) attach.onViewAttachedToWindow(view)
    // On cancel the attach listener comes off; after a detach the view listeners are already gone,
    // so unobserve runs only while still attached.
    awaitClose {
        view.removeOnAttachStateChangeListener(attach)
        if (view.isAttachedToWindow) unobserve()
    }
}

// View listeners are registered and called on the main thread.
internal fun Flow<Boolean>.conflateDistinctMain(): Flow<Boolean> = conflate().distinctUntilChanged().flowOn(Dispatchers.Main)
