/*
 * Defines the publisher load contract: a bid response JSON goes in, and the listener gets ad info
 * naming the ad unit, or a failure reason.
 */
package com.moloco.sdk.publisher

interface AdLoad {
    val isLoaded: Boolean

    fun load(bidResponseJson: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(adInfo: AdInfo)

        fun onAdLoadFailed(reason: String)
    }
}

class AdInfo(val adUnitId: String)

fun createAdInfo(adUnitId: String): AdInfo = AdInfo(adUnitId)

interface BannerAdShowListener {
    fun onAdShowSuccess(adInfo: AdInfo)

    fun onAdClicked(adInfo: AdInfo)
}
