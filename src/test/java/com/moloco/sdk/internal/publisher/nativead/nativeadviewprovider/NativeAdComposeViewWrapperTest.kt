package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.compose.runtime.SideEffect
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdComposeViewWrapperTest {
    @Test
    fun composesInPlainActivityOnceAttached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var composed = false
        val container = FrameLayout(activity).apply { applyVanillaActivityAndJetpackComposeCompatibility(this) }
        container.addView(NativeAdComposeViewWrapper(activity) { SideEffect { composed = true } })
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(composed)
    }
}
