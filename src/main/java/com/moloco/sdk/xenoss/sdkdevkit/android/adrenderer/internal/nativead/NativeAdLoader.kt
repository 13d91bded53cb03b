/*
 * Loads a native ad from its markup. On the IO dispatcher it parses the OpenRTB native response
 * and prepares its assets, downloading images to the cache dir and parsing VAST tags, while a
 * second coroutine waits for that work under the timeout. On success the response and assets are
 * published and isLoaded turns true before the listener hears onLoad; on timeout the work is
 * cancelled, and any thrown error becomes onLoadError.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import android.content.Context
import android.net.Uri
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.parseVast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.net.URL
import kotlin.time.Duration

internal class NativeAdLoader(
    context: Context,
    private val adm: String,
    private val scope: CoroutineScope,
) {
    private val cacheDir = context.cacheDir
    /**
     * Turns true on the first successful load and is never reset.
     */
    val isLoaded = MutableStateFlow(false)

    /**
     * Both stay null until a load succeeds, then are set together.
     */
    var nativeOrtbResponse: NativeOrtbResponse? = null
        private set
    var preparedNativeAssets: PreparedNativeAssets? = null
        private set

    fun load(timeout: Duration, listener: AdLoad.Listener?) {
        // Beside the timeout, not inside it, so a blocked download cannot hold the timeout back.
        val work = scope.async(Dispatchers.IO) {
            // runCatching holds a parse or prepare failure as a result, so await returns it
            // instead of throwing.
            runCatching { parseNativeOrtbResponse(adm).let { it to prepare(it) } }
        }
        scope.launch {
            // Null means the timeout passed first; a failed parse arrives as a non-null failure
            // result.
            val result = withTimeoutOrNull(timeout) { work.await() }
            if (result == null) {
                // The timeout cancels only the await, so the IO work is cancelled here as well.
                work.cancel()
                listener?.onLoadTimeout()
                return@launch
            }
            // Any failure from parsing or preparing reports an error and leaves all state
            // unchanged.
            val (response, assets) = result.getOrElse {
                listener?.onLoadError()
                return@launch
            }
            // State is set before onLoad so the listener can read it.
            nativeOrtbResponse = response
            preparedNativeAssets = assets
            isLoaded.value = true
            listener?.onLoad()
        }
    }

    // An asset whose download or parse fails is left out.
    private fun prepare(response: NativeOrtbResponse) = PreparedNativeAssets(
        response.assets.mapNotNull { asset ->
            runCatching {
                // An image URL wins over a VAST tag, and an asset with neither, such as a title or
                // data asset, is kept as a plain asset; toMap keeps the last asset for a repeated
                // id.
                when {
                    asset.imageUrl != null -> PreparedNativeAssets.Image(asset, download(asset.imageUrl))
                    asset.vastTag != null -> PreparedNativeAssets.Video(asset, parseVast(asset.vastTag))
                    else -> PreparedNativeAssets.Asset(asset)
                }
            }.getOrNull()?.let { asset.id to it }
        }.toMap(),
    )

    private fun download(url: String): String {
        // The file is named by the URL's hashCode, so loading the same URL again writes the same
        // file again.
        val file = File(cacheDir, "native_asset_${url.hashCode()}")
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // Returns a file URI, which AssetImage turns back into a path to decode.
        return Uri.fromFile(file).toString()
    }
}
