/*
 * Tests NativeAd directly. load fetches and precaches the assets of sampleAdm from TestServer
 * within a timeout, then reports loaded, timeout or error through AdLoad.Listener. The tests check
 * the prepared assets, the link each asset click opens, the privacy link and which impression
 * trackers are sent. A macro replacer passed to NativeAd turns the price macro into "2".
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import android.net.Uri
import com.moloco.sdk.TestServer
import com.moloco.sdk.idleUntil
import com.moloco.sdk.sampleAdm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val server = TestServer()
    private val u = server.url
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun close() = server.close()

    private fun load(adm: String, timeout: Duration = 5.seconds): Pair<NativeAd, String> {
        // Any "${AUCTION_PRICE}" in a tracker URL becomes "2", so the impression tracker arrives
        // as "/imp?p=2".
        val ad = NativeAd(activity, adm) { it.replace("\${AUCTION_PRICE}", "2") }
        var result = ""
        ad.load(
            timeout,
            object : AdLoad.Listener {
                override fun onLoad() { result = "loaded" }
                override fun onLoadTimeout() { result = "timeout" }
                override fun onLoadError() { result = "error" }
            },
        )
        idleUntil { result.isNotEmpty() }
        return ad to result
    }

    /**
     * Returns the data URI of the next activity the ad started, and consumes that entry.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity.dataString

    @Test
    fun loadsAssetsAndTracksClicksAndImpression() {
        val (ad, result) = load(sampleAdm(u))
        assertEquals("loaded", result)
        val assets = ad.preparedAssets!!
        assertEquals((0..7).toSet(), assets.allNonFailedAssets.keys)
        assertEquals("Title", assets.allNonFailedAssets[2]!!.originAsset.title)
        // The precached image file holds the three bytes the server sent.
        assertEquals("img", File(Uri.parse(assets.images[1]!!.precachedAssetUri).path!!).readText())
        assertEquals(listOf("$u/vimp"), assets.videos[3]!!.vastAd.impressionUrls)
        // Asset 1 has its own link, which opens, and its click tracker is hit.
        assertTrue(ad.handleAssetClick(1))
        assertEquals("$u/main", opened())
        server.awaitHit("/mainclick")
        ad.handleAssetClick(null)
        assertEquals("$u/root", opened())
        // A null id, or an id with no asset such as 42, falls back to the root link.
        ad.handleAssetClick(42)
        assertEquals("$u/root", opened())
        assertTrue(ad.privacyButtonRequired)
        ad.handlePrivacyClick()
        assertEquals("$u/privacy", opened())
        ad.trackImpression()
        server.awaitHit("/imp?p=2")
        // Only the event tracker with method 1 is requested. After a 200 ms pause, the method 2
        // tracker still has no hit.
        server.awaitHit("/evimg")
        Thread.sleep(200)
        assertFalse("/evjs" in server.hits)
    }

    @Test
    fun failedAssetIsLeftOutAndBadOrSlowMarkupFails() {
        // The icon returns 404 and is left out. With privacy replaced by an unrelated key, no
        // privacy button is needed.
        val (ad, _) = load(sampleAdm(u).replace("icon.png", "missing.png").replace(""""privacy":"$u/privacy"""", """"x":0"""))
        assertEquals((1..7).toSet(), ad.preparedAssets!!.allNonFailedAssets.keys)
        assertFalse(ad.privacyButtonRequired)
        assertEquals("error", load("{\"native\":{").second)
        // The slow icon waits 3 s on the server, longer than the 100 ms timeout, so the load times
        // out and the ad is not loaded.
        val (slow, result) = load(sampleAdm(u).replace("icon.png", "slow.png"), 100.milliseconds)
        assertEquals("timeout", result)
        assertFalse(slow.isLoaded.value)
    }
}
