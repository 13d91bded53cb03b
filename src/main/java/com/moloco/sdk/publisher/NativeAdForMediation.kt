package com.moloco.sdk.publisher

import android.view.View

// A mediation adapter lays the assets out itself and reports clicks and the impression back.
interface NativeAdForMediation : AdLoad {
    val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    var interactionListener: InteractionListener?

    fun destroy()

    fun handleIconClick()

    fun handleMainImageClick()

    fun handleGeneralAdClick()

    fun handleImpression()

    fun getTitle(): String?

    fun getCallToActionText(): String?

    fun getIconUri(): String?

    fun getMainImageUri(): String?

    fun getRating(): Float?

    fun getDescription(): String?

    fun getSponsorText(): String?

    fun getVideo(): View?

    interface InteractionListener {
        fun onGeneralClickHandled()

        fun onImpressionHandled()
    }
}

/**
 * The native asset ids (OpenRTB Native 1.2) that a bid request asks for, and their kinds.
 */
object NativeAdOrtbRequestRequirements {
    const val ICON_ID = 0
    const val MAIN_IMAGE_ID = 1
    const val TITLE_ID = 2
    const val VIDEO_ID = 3
    const val DESCRIPTION_ID = 4
    const val RATING_ID = 5
    const val SPONSORED_ID = 6
    const val CTA_ID = 7

    class Requirements(
        val assetKinds: Map<Int, String> = mapOf(ICON_ID to "img", MAIN_IMAGE_ID to "img", TITLE_ID to "title", VIDEO_ID to "video")
            .plus(listOf(DESCRIPTION_ID, RATING_ID, SPONSORED_ID, CTA_ID).associateWith { "data" }),
    )
}
