/*
 * Tests the mediation native ad end to end against TestServer. A bid response wraps the sampleAdm
 * markup, and load reports success or failure through AdLoad.Listener. The test then checks the
 * asset getters, the links that open, the tracker hits and the interaction events. The SDK
 * component is built on a Robolectric activity and set as the shared component before the ad is
 * created from its factory. Each check waits on server hits through idleUntil, because trackers
 * are sent on background threads.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import com.moloco.sdk.Init
import com.moloco.sdk.TestServer
import com.moloco.sdk.idleUntil
import com.moloco.sdk.playersOf
import com.moloco.sdk.koin.components.MolocoSDKComponent
import com.moloco.sdk.publisher.AdInfo
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.sampleAdm
import com.moloco.sdk.tap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NativeAdForMediationImplTest {
    private val server = TestServer()
    private val u = server.url
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Stored in MolocoSDKComponent.component, so code that reads the shared component finds this
     * one.
     */
    private val component = MolocoSDKComponent(activity).also { MolocoSDKComponent.component = it }
    private val ad = component.adFactory(Init.SDKInitResponse()).createNativeAdForMediation(activity, "unit")
    private val events = mutableListOf<String>()

    @After
    fun close() = server.close()

    /**
     * The price of 1.5 replaces the AUCTION_PRICE macro in burl and in the impression tracker,
     * giving "/burl?p=1.5" and "/imp?p=1.5". The adm is JSON-quoted because it is embedded as a
     * string field.
     */
    private fun bid(adm: String) =
        """{"seatbid":[{"bid":[{"price":1.5,"adm":${JSONObject.quote(adm)},"burl":"$u/burl?p=${'$'}{AUCTION_PRICE}",
        "ext":{"sdk_events":{"show":"$u/show","click":"$u/click"}}}]}]}"""

    /**
     * Returns "success <ad unit id>" or "failed" once the listener fires. The interaction listener
     * is set afterwards and records clicks and impressions into events.
     */
    private fun load(json: String): String {
        var result = ""
        ad.load(
            json,
            object : AdLoad.Listener {
                override fun onAdLoadSuccess(adInfo: AdInfo) { result = "success ${adInfo.adUnitId}" }
                override fun onAdLoadFailed(reason: String) { result = "failed" }
            },
        )
        idleUntil { result.isNotEmpty() }
        ad.interactionListener = object : NativeAdForMediation.InteractionListener {
            override fun onGeneralClickHandled() { events += "click" }
            override fun onImpressionHandled() { events += "impression" }
        }
        return result
    }

    @Test
    fun loadsBidAndReportsClicksAndImpression() {
        assertEquals("success unit", load(bid(sampleAdm(u))))
        assertTrue(ad.isLoaded)
        assertEquals(
            listOf("Title", "Description", "Install", "Sponsor", 4.5f),
            listOf(ad.getTitle(), ad.getDescription(), ad.getCallToActionText(), ad.getSponsorText(), ad.getRating()),
        )
        // The icon is served from a local file after precaching, and the main image resolves to a
        // different URI than the icon.
        assertTrue(ad.getIconUri()!!.startsWith("file:") && ad.getMainImageUri() != ad.getIconUri())
        ad.handleMainImageClick()
        // The main image has its own link, so that URL opens instead of the root link. Both its
        // click tracker and the bid's sdk_events click URL are hit.
        assertEquals("$u/main", shadowOf(activity).nextStartedActivity.dataString)
        server.awaitHit("/mainclick")
        server.awaitHit("/click")
        ad.handleImpression()
        // The impression sends the native imptracker, the sdk_events show URL and the bid's burl,
        // each with the price filled in.
        listOf("/imp?p=1.5", "/show", "/burl?p=1.5").forEach(server::awaitHit)
        assertEquals(listOf("click", "impression"), events)
        ad.destroy()
        // After destroy, the asset getters return null.
        assertNull(ad.getTitle())
    }

    @Test
    fun unreadableBidOrAdFails() {
        assertEquals("failed", load("not json"))
        // A bid that cannot be parsed and a bid whose adm is cut-off JSON both end in "failed".
        assertEquals("failed", load(bid("{")))
    }

    @Test
    fun servicesResolveAndRequestsAreRetried() = with(component) {
        // Reading each property makes the component resolve it; the list itself is never used.
        listOf<Any>(appInfoService, deviceInfoService, userTrackerService, initTrackingApi, initService, userEventConfigService)
        assertTrue(audioService.isMediaVolumeOnMute()) // Robolectric's media volume starts at 0
        persistentHttpRequest().send("$u/missing")
        // "/missing" always answers 404, so a second hit shows that the request was retried.
        idleUntil { server.hits.count { it == "/missing" } == 2 }
    }

    @Test
    fun videoPlaysWithVolumeAndTapsClick() {
        val players = playersOf("$u/v.mp4")
        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        load(bid(sampleAdm(u)))
        val video = ad.getVideo()!!
        // Repeated calls return the same view instance.
        assertSame(video, ad.getVideo())
        activity.setContentView(video)
        // Attaching the view starts playback, which sends the VAST impression.
        server.awaitHit("/vimp")
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // The music stream volume was set to 5 above, so the player is not muted and plays at full
        // volume.
        assertEquals(1f, players.single().leftVolume)
        video.tap()
        // The video asset has no link of its own, so a tap on the video opens the root link and
        // reports a general click.
        assertEquals("$u/root", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("click"), events)
        ad.destroy()
        // Destroying the ad releases its player.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }
}
