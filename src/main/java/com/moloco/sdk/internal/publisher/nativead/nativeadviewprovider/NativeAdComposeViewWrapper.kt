/*
 * Builds a ComposeView for an Activity that shows the given composable inside a MaterialTheme,
 * passing it a fill-max-size modifier.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView

internal fun NativeAdComposeViewWrapper(activity: Activity, content: @Composable (Modifier) -> Unit): ComposeView =
    ComposeView(activity).apply {
        setContent {
            MaterialTheme {
                // The caller's content decides what to draw; the wrapper only supplies full-size
                // layout.
                content(Modifier.fillMaxSize())
            }
        }
    }
