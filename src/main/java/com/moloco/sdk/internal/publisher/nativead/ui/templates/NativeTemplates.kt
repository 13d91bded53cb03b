/*
 * Draws native ads in Compose with three templates that share one frame: a header row with icon,
 * title, sponsored text, rating and an optional privacy button, then a media slot, then a
 * full-width call-to-action button. The small template leaves the slot empty, the image template
 * fills it with a decoded precached image, and the video template with a VAST renderer. Each
 * element runs its own click callback, and taps that reach the whole column run the main link
 * callback. The data classes pair each piece of text or media with its callback.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoMuteButton
import com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoPlaybackControlUI
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultPlaybackControl

// privacyOnClick is null when no privacy button is required.
open class NativeTemplateBaseData(
    val title: Text,
    val sponsored: Text?,
    val iconImage: Image,
    val rating: Rating?,
    val downloadText: Text,
    val privacyOnClick: (() -> Unit)?,
    val mainLinkOnClick: () -> Unit,
) {
    // imageUrl is the precached file's URI.
    class Image(val imageUrl: String, val onImageClick: () -> Unit)

    /**
     * Text to show and the callback its clickable element runs.
     */
    class Text(val text: String, val onClick: () -> Unit)

    /**
     * Star rating and the callback for tapping it.
     */
    class Rating(val stars: Float, val onClick: () -> Unit)
}

/**
 * Image template data: the main image fills the media slot, while headline, advertiser and cta
 * fill the base title, sponsored and download text.
 */
internal class NativeMediumImageData(
    val mainImage: Image,
    headline: Text,
    advertiser: Text?,
    icon: Image,
    rating: Rating?,
    cta: Text,
    privacyOnClick: (() -> Unit)?,
    mainLinkOnClick: () -> Unit,
) : NativeTemplateBaseData(headline, advertiser, icon, rating, cta, privacyOnClick, mainLinkOnClick)

/**
 * Video template data: the video's controller drives the renderer in the media slot.
 */
internal class NativeMediumVideoData(
    val video: Video,
    title: Text,
    sponsored: Text?,
    iconImage: Image,
    rating: Rating?,
    downloadText: Text,
    privacyOnClick: (() -> Unit)?,
    mainLinkOnClick: () -> Unit,
) : NativeTemplateBaseData(title, sponsored, iconImage, rating, downloadText, privacyOnClick, mainLinkOnClick) {
    /**
     * onClick serves as all three of the renderer's click targets.
     */
    class Video(val controller: AdController, val onClick: () -> Unit)
}

/**
 * With no media, the call-to-action button follows the header directly.
 */
@Composable
internal fun NativeSmall(modifier: Modifier, data: NativeTemplateBaseData) {
    NativeTemplate(modifier, data) {}
}

@Composable
internal fun NativeMediumImage(modifier: Modifier, mediumImageData: NativeMediumImageData) {
    NativeTemplate(modifier, mediumImageData) {
        // weight(1f) gives the image the space left between header and button.
        AssetImage(mediumImageData.mainImage, Modifier.weight(1f).fillMaxWidth())
    }
}

@Composable
internal fun NativeMediumVideo(modifier: Modifier, data: NativeMediumVideoData) {
    NativeTemplate(modifier, data) {
        // The video sits on black, uses the native mute and play or pause buttons, and sends each
        // of the renderer's three click targets to the video's single callback.
        VastRenderer(
            context = data.video.controller,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            overallBackgroundColor = Color.Black,
            onClick = OverrideVastContainerOnClick(data.video.onClick, data.video.onClick, data.video.onClick),
            muteButtonContent = nativeVideoMuteButton(),
            playbackControl = defaultPlaybackControl(nativeVideoPlaybackControlUI),
        )
    }
}

// Header (icon, title, sponsored text, rating, privacy button), then the media, then the CTA.
@Composable
private fun NativeTemplate(modifier: Modifier, data: NativeTemplateBaseData, media: @Composable ColumnScope.() -> Unit) {
    // clickable comes before padding, so the 8dp margin is part of the main link's tap area.
    Column(modifier.clickable(onClick = data.mainLinkOnClick).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is fixed at 48dp on the row's left.
            AssetImage(data.iconImage, Modifier.size(48.dp))
            // The text column takes the row's remaining width, which pushes the privacy button to
            // the end.
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(data.title.text, Modifier.clickable(onClick = data.title.onClick), fontWeight = FontWeight.Bold)
                data.sponsored?.let { Text(it.text, Modifier.clickable(onClick = it.onClick)) }
                // Sponsored text and rating rows are left out when null; the rating prints Float's
                // default text, so 4.5f shows as ★ 4.5.
                data.rating?.let { Text("★ ${it.stars}", Modifier.clickable(onClick = it.onClick)) }
            }
            // A null privacy callback hides the button.
            data.privacyOnClick?.let { TextButton(it) { Text("Privacy") } }
        }
        // media runs in the column's scope, which lets it use weight.
        media()
        // The button runs the download text's own callback, not the main link.
        Button(data.downloadText.onClick, Modifier.fillMaxWidth()) { Text(data.downloadText.text) }
    }
}

// A file that does not decode still shows, as a grey box that takes the clicks.
@Composable
private fun AssetImage(image: NativeTemplateBaseData.Image, modifier: Modifier) {
    // Decoding runs once per imageUrl and is kept across recompositions; the URI's path is read as
    // a file, so a missing or undecodable file gives null.
    val bitmap = remember(image.imageUrl) { BitmapFactory.decodeFile(Uri.parse(image.imageUrl).path)?.asImageBitmap() }
    val clickableModifier = modifier.clickable(onClick = image.onImageClick)
    if (bitmap == null) {
        Box(clickableModifier.background(Color.LightGray))
    } else {
        // Fit keeps the whole image inside its bounds without cropping; no content description is
        // given.
        Image(bitmap, null, clickableModifier, contentScale = ContentScale.Fit)
    }
}
