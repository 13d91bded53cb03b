/*
 * Reads a VAST XML document with a pull parser into what playback and tracking need: the media
 * file URL, impression and completion URLs and the error URL. One pass visits each start tag
 * regardless of nesting, and a missing MediaFile throws.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

class VastAd(
    val mediaFileUrl: String,
    val impressionUrls: List<String>,
    val completeTrackingUrls: List<String>,
    val errorUrl: String?,
)

// Inline VAST only: wrappers are not followed.
internal fun parseVast(xml: String): VastAd {
    val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
    var mediaFileUrl: String? = null
    val impressionUrls = mutableListOf<String>()
    val completeTrackingUrls = mutableListOf<String>()
    var errorUrl: String? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        // The first MediaFile wins, every Impression and complete Tracking is kept in order, and
        // the last Error wins; each text is trimmed of surrounding whitespace.
        when (parser.name) {
            "MediaFile" -> mediaFileUrl = mediaFileUrl ?: parser.nextText().trim()
            "Impression" -> impressionUrls += parser.nextText().trim()
            "Error" -> errorUrl = parser.nextText().trim()
            "Tracking" -> if (parser.getAttributeValue(null, "event") == "complete") {
                completeTrackingUrls += parser.nextText().trim()
            }
        }
    }
    /**
     * requireNotNull throws IllegalArgumentException, which the native loader catches, leaving
     * that video asset out.
     */
    return VastAd(requireNotNull(mediaFileUrl) { "VAST has no MediaFile" }, impressionUrls, completeTrackingUrls, errorUrl)
}
