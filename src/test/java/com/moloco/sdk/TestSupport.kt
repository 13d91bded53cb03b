/*
 * Shared helpers for the Robolectric tests. They provide a local HTTP server that records each
 * request path and a loop that advances the main looper until a condition holds. They also provide
 * a synthetic tap, a hook that registers a 5 s media file and collects the players created, and
 * native ad markup whose URLs all point at the server. Tests build markup from the server's url,
 * load it, and then wait on server hits or on callbacks driven by the looper.
 */
package com.moloco.sdk

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Image host and tracker endpoint on 127.0.0.1: records each request; "missing" is 404, "slow" waits. */
class TestServer : AutoCloseable {
    /**
     * Handler threads append to this list while the test thread reads it, so a copy-on-write list
     * keeps each read consistent.
     */
    val hits = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool runs each request on its own thread, so a slow request does not hold up
        // the others.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val uri = exchange.requestURI.toString()
            hits += uri
            if ("slow" in uri) Thread.sleep(3000)
            // The length of 3 matches the three bytes written on the next line.
            exchange.sendResponseHeaders(if ("missing" in uri) 404 else 200, 3)
            exchange.responseBody.use { it.write("img".toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Matches the whole request URI, query included, so a path such as "/imp?p=1.5" must be given
     * in full.
     */
    fun awaitHit(path: String) = idleUntil { path in hits }

    override fun close() = server.stop(0)
}

/**
 * Each of up to 500 rounds advances the main looper 10 ms and sleeps 10 ms of real time so server
 * threads can work. A condition therefore gets about 5 s of looper time before the test fails.
 */
fun idleUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Taps the view's centre by default.
 */
fun View.tap(x: Float = width / 2f, y: Float = height / 2f) {
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    // A down and an up 10 ms apart at the same point form a tap. Idling afterwards runs any click
    // work posted to the main looper.
    dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lists the players made; url plays for 5 s. */
fun playersOf(url: String) = mutableListOf<ShadowMediaPlayer>().also { players ->
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5000, 0))
    // Every player created after this call is added to the returned list.
    ShadowMediaPlayer.setCreateListener { _, player -> players += player }
}

/** Native markup with every asset (ids as in the README), the main image with its own link. */
fun sampleAdm(u: String) = """{"native":{"link":{"url":"$u/root","clicktrackers":["$u/rootclick"]},
"assets":[{"id":0,"img":{"url":"$u/icon.png"}},
{"id":1,"img":{"url":"$u/main.png"},"link":{"url":"$u/main","clicktrackers":["$u/mainclick"]}},
{"id":2,"title":{"text":"Title"}},
{"id":3,"video":{"vasttag":"<VAST><Ad><InLine><Impression><![CDATA[$u/vimp]]></Impression><Error>$u/verr</Error><Tracking event=\"complete\">$u/vcomplete</Tracking><MediaFile>$u/v.mp4</MediaFile></InLine></Ad></VAST>"}},
{"id":4,"data":{"value":"Description"}},{"id":5,"data":{"value":"4.5"}},
{"id":6,"data":{"value":"Sponsor"}},{"id":7,"data":{"value":"Install"}}],
"imptrackers":["$u/imp?p=${'$'}{AUCTION_PRICE}"],
"eventtrackers":[{"event":1,"method":1,"url":"$u/evimg"},{"event":1,"method":2,"url":"$u/evjs"}],
"privacy":"$u/privacy"}}"""
