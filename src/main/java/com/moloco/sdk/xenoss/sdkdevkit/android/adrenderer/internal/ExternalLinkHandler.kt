package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.content.Context
import android.content.Intent
import android.net.Uri

// A new task, because the context need not be an activity.
class ExternalLinkHandler(private val context: Context) {
    operator fun invoke(advertiserUrl: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(advertiserUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
