/*
 * Adapts the renderer's timeout-based load to the publisher AdLoad. A bid response JSON is parsed
 * to its first bid, a renderer ad is made from that bid through the supplied factory, and the ad's
 * three load outcomes become publisher success or failure calls. The last renderer ad made is
 * kept, and loaded state is read from it.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.BidExt
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.createAdInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.time.Duration.Companion.seconds
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad

/**
 * Each renderer load gets 10 seconds before its listener reports a timeout.
 */
private val AD_LOAD_TIMEOUT = 10.seconds

/**
 * A billing URL paired with the price that replaces its auction price macro when a show is
 * tracked.
 */
internal class BUrlData(val burl: String, val price: Float)

// The listener hears back on the scope's thread.
internal fun AdLoad(
    scope: CoroutineScope,
    adUnitId: String,
    recreateXenossAd: (Bid) -> XenossAdLoad,
): AdLoad = object : AdLoad {
    /**
     * Stays null until a bid parses, then is replaced on each parsed load, so isLoaded follows
     * only the latest ad.
     */
    private var ad: XenossAdLoad? = null

    /**
     * False while no renderer ad exists, and otherwise whatever that ad's isLoaded flow holds now.
     */
    override val isLoaded: Boolean
        get() = ad?.isLoaded?.value == true

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        scope.launch {
            // Any parse exception, such as a missing seatbid or an empty bid array, becomes a
            // failure carrying the exception text; no renderer ad is made and the earlier ad, if
            // any, stays.
            val bid = runCatching { parseBid(bidResponseJson) }.getOrElse {
                listener?.onAdLoadFailed("bid response not parsed: ${it.message}")
                return@launch
            }
            // The new ad's load starts inside also, before the assignment, and each of its three
            // outcomes maps to one publisher callback.
            ad = recreateXenossAd(bid).also {
                it.load(
                    AD_LOAD_TIMEOUT,
                    object : XenossAdLoad.Listener {
                        override fun onLoad() { listener?.onAdLoadSuccess(createAdInfo(adUnitId)) }
                        override fun onLoadTimeout() { listener?.onAdLoadFailed("ad load timed out") }
                        override fun onLoadError() { listener?.onAdLoadFailed("ad load failed") }
                    },
                )
            }
        }
    }
}

// OpenRTB bid response: the first bid of the first seat bid.
private fun parseBid(json: String): Bid {
    // Takes seatbid[0].bid[0]; a missing key or an empty array throws, which load turns into a
    // failure.
    val bid = JSONObject(json).getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
    // ext and sdk_events are both optional; either one missing leaves the events null.
    val sdkEvents = bid.optJSONObject("ext")?.optJSONObject("sdk_events")
    // price is read as a double and narrowed to Float, and optString gives an empty string for a
    // missing key, so ifEmpty turns an absent burl, show or click into null.
    return Bid(
        price = bid.getDouble("price").toFloat(),
        adm = bid.getString("adm"),
        burl = bid.optString("burl").ifEmpty { null },
        ext = BidExt(sdkEvents?.let { SdkEvents(it.optString("show").ifEmpty { null }, it.optString("click").ifEmpty { null }) }),
    )
}
