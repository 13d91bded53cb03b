/*
 * Parses native ad markup into assets, the main link, impression trackers, event trackers and an
 * optional privacy URL, and holds the by-id asset map left once loading is done. Required keys
 * throw when absent: an asset's id, the main link and its url, the text, url, value or vasttag
 * inside any present asset object, and all three event tracker fields. Missing arrays read as
 * empty lists. The prepared assets are split into image and video maps by their runtime type.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastAd
import org.json.JSONArray
import org.json.JSONObject

// OpenRTB Native 1.2.
class NativeOrtbResponse(
    val assets: List<Asset>,
    val link: Link,
    val impressionTrackerUrls: List<String>,
    val eventTrackers: List<EventTracker>,
    val privacyUrl: String?,
) {
    /**
     * clickTrackers is empty when the clicktrackers array is missing.
     */
    class Link(val url: String, val clickTrackers: List<String>)

    /**
     * event and method are OpenRTB codes; NativeAdTracker sends only event 1 with method 1.
     */
    class EventTracker(val event: Int, val method: Int, val url: String)

    // One of title, imageUrl, data and vastTag is set, after the asset's kind.
    class Asset(
        val id: Int,
        val link: Link?,
        val title: String?,
        val imageUrl: String?,
        val data: String?,
        val vastTag: String?,
    )
}

// Markup comes either wrapped in "native" or as the bare object.
internal fun parseNativeOrtbResponse(adm: String): NativeOrtbResponse {
    // optJSONObject gives null when native is missing or not an object, and then the outer object
    // is used.
    val json = JSONObject(adm).let { it.optJSONObject("native") ?: it }
    return NativeOrtbResponse(
        assets = json.optJSONArray("assets").objects().map {
            NativeOrtbResponse.Asset(
                id = it.getInt("id"),
                link = it.optJSONObject("link")?.toLink(),
                title = it.optJSONObject("title")?.getString("text"),
                imageUrl = it.optJSONObject("img")?.getString("url"),
                data = it.optJSONObject("data")?.getString("value"),
                vastTag = it.optJSONObject("video")?.getString("vasttag"),
            )
        },
        link = json.getJSONObject("link").toLink(),
        impressionTrackerUrls = json.optJSONArray("imptrackers").strings(),
        eventTrackers = json.optJSONArray("eventtrackers").objects().map {
            NativeOrtbResponse.EventTracker(it.getInt("event"), it.getInt("method"), it.getString("url"))
        },
        privacyUrl = json.optString("privacy").ifEmpty { null },
    )
}

/**
 * The url is required, while a missing clicktrackers array gives an empty list.
 */
private fun JSONObject.toLink() = NativeOrtbResponse.Link(getString("url"), optJSONArray("clicktrackers").strings())

/**
 * A null array gives size zero, so the !! runs only for a present array with elements.
 */
private fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { this!!.getJSONObject(it) }

/**
 * getString converts a non-string element such as a number to its text.
 */
private fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.getString(it) }

// The assets that loaded, by id.
class PreparedNativeAssets(val allNonFailedAssets: Map<Int, Asset>) {
    /**
     * Both maps are built once, at construction, from the same map; a plain asset is in neither.
     */
    val images: Map<Int, Image> = ofKind()
    val videos: Map<Int, Video> = ofKind()

    /**
     * Keeps the entries whose asset is a T: a map of 0 to an image, 2 to a plain asset and 3 to a
     * video gives images with id 0 and videos with id 3.
     */
    private inline fun <reified T : Asset> ofKind(): Map<Int, T> =
        allNonFailedAssets.mapNotNull { (id, asset) -> (asset as? T)?.let { id to it } }.toMap()

    open class Asset(val originAsset: NativeOrtbResponse.Asset)

    /**
     * precachedAssetUri is the file URI that the loader's download returns.
     */
    class Image(originAsset: NativeOrtbResponse.Asset, val precachedAssetUri: String) : Asset(originAsset)

    class Video(originAsset: NativeOrtbResponse.Asset, val vastAd: VastAd) : Asset(originAsset)
}
