/*
 * Sends a native ad's tracking pixels. An impression sends each imptracker URL through the
 * transformer and each image-pixel impression event tracker as is, and a link click sends that
 * link's click trackers. Nothing here keeps a send to once; each call sends again.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

// OpenRTB Native event tracker: event 1 is the impression, method 1 an image pixel.
private const val EVENT_IMPRESSION = 1
private const val METHOD_IMAGE = 1

internal class NativeAdTracker(
    private val impressionTrackerUrls: List<String>,
    private val eventTrackers: List<NativeOrtbResponse.EventTracker>,
    private val impressionUrlTransformer: (url: String) -> String,
) {
    private val httpRequest = PersistentHttpRequest()

    fun trackImpressions() {
        impressionTrackerUrls.forEach { httpRequest.send(impressionUrlTransformer(it)) }
        // Trackers with any other event or method are skipped, and the transformer is not applied
        // to event tracker URLs.
        eventTrackers
            .filter { it.event == EVENT_IMPRESSION && it.method == METHOD_IMAGE }
            .forEach { httpRequest.send(it.url) }
    }

    fun trackLink(link: NativeOrtbResponse.Link) {
        link.clickTrackers.forEach(httpRequest::send)
    }
}
