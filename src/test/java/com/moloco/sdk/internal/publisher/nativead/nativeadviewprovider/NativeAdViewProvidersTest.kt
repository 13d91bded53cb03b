/*
 * Tests the native ad view templates by showing each one in a container set up for Compose and
 * tapping its parts. The assets come from loading sampleAdm once per test through NativeAd. The
 * callbacks passed to createNativeAdView add their arguments to events, which each test then
 * checks in order. Text is found by walking the Compose semantics tree of the shown view and
 * tapped at the centre of its bounds. A template given assets that lack one it needs returns no
 * view.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.moloco.sdk.TestServer
import com.moloco.sdk.idleUntil
import com.moloco.sdk.playersOf
import com.moloco.sdk.sampleAdm
import com.moloco.sdk.tap
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class NativeAdViewProvidersTest {
    private val server = TestServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Any>()
    /**
     * Lazy, so only the tests that read it load the ad. The load waits up to 5 s, and idleUntil
     * fails the test if it never finishes.
     */
    private val assets by lazy {
        val ad = NativeAd(activity, sampleAdm(server.url)).apply { load(5.seconds, null) }
        idleUntil { ad.isLoaded.value }
        ad.preparedAssets!!
    }

    @After
    fun close() = server.close()

    // Shown as a plain Activity shows it: in a container set up for Compose.
    private fun show(provider: NativeAdViewProvider, privacy: Boolean = true, assets: PreparedNativeAssets = this.assets) =
        provider.createNativeAdView(
            activity, CustomUserEventBuilderService(), assets, { events += it }, { events += it }, privacy,
            { events += "privacy" }, { events += "error $it" },
        )?.also { view ->
            activity.setContentView(FrameLayout(activity).apply { applyVanillaActivityAndJetpackComposeCompatibility(this); addView(view) })
            // Idling lets Compose lay out and draw before the test looks up text or taps.
            shadowOf(Looper.getMainLooper()).idle()
        }

    /**
     * Searches depth first, each node before its children, for the first node whose text equals
     * the given string. The Compose root is the first child of the view.
     */
    private fun View.findText(text: String): SemanticsNode? {
        fun SemanticsNode.find(): SemanticsNode? =
            takeIf { config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?: children.firstNotNullOfOrNull { it.find() }
        return ((this as ViewGroup).getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode.find()
    }

    /**
     * Taps the centre of the text's bounds; the !! fails the test when the text is not shown.
     */
    private fun View.tapText(text: String) = findText(text)!!.boundsInRoot.center.let { tap(it.x, it.y) }

    @Test
    fun templatesReportTapsOnTheirParts() {
        show(NativeSmallAdViewProvider())!!.run { tapText("Install"); tapText("Privacy") }
        show(NativeSmallAdViewProvider(), privacy = false)!!.run { assertNull(findText("Privacy")); tap(1f, 1f) }
        show(NativeMediumImageAdViewProvider())!!.run { tapText("Install"); tap() }
        // Expected events in order: 7 from Install in the small template, then "privacy" from its
        // privacy text, then -1 from the corner tap when privacy is hidden. They are followed by 7
        // from Install in the medium image template and 1 from a tap at its centre.
        assertEquals(listOf(7, "privacy", -1, 7, 1), events)
    }

    @Test
    fun missingRequiredAssetGivesNoView() {
        // Removing asset 0, the icon, leaves the small template with no view. Removing asset 3,
        // the video, does the same for the video template.
        assertNull(show(NativeSmallAdViewProvider(), assets = PreparedNativeAssets(assets.allNonFailedAssets - 0)))
        assertNull(show(NativeMediumVideoAdViewProvider(ExternalLinkHandler(activity)), assets = PreparedNativeAssets(assets.allNonFailedAssets - 3)))
    }

    @Test
    fun videoTemplatePlaysToTheEndAndReportsErrors() {
        val players = playersOf("${server.url}/v.mp4")
        val provider = NativeMediumVideoAdViewProvider(ExternalLinkHandler(activity))
        show(provider)
        // Nine seconds covers the 5 s media length registered by playersOf, so playback reaches
        // the end and the VAST complete tracker is hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        server.awaitHit("/vcomplete")
        // A player error sends the VAST error URL and adds "error 3" through the error callback.
        players.single().invokeErrorListener(1, 0)
        server.awaitHit("/verr")
        // The list must hold true and then "error 3", in that order.
        assertEquals(listOf(true, "error 3"), events)
        provider.destroy()
        // Destroying the provider releases the player.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }
}
