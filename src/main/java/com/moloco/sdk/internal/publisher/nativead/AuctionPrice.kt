package com.moloco.sdk.internal.publisher.nativead

// The OpenRTB macro that a win or billing URL carries in place of the clearing price.
internal fun String.substituteAuctionPrice(price: Float): String = replace("\${AUCTION_PRICE}", price.toString())
