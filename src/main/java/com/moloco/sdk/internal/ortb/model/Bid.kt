package com.moloco.sdk.internal.ortb.model

internal class Bid(val price: Float, val adm: String, val burl: String?, val ext: BidExt?)

internal class BidExt(val sdkEvents: SdkEvents?)

// Fired when the ad shows and when it is clicked.
internal class SdkEvents(val onAdShowSuccess: String?, val onAdClicked: String?)
