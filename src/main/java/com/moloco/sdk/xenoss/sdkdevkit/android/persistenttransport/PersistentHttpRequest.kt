/*
 * Sends a GET to a URL in the background and retries it on failure. send returns at once, and the
 * attempts run on the IO dispatcher.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

/**
 * With 3 attempts and a 1000 ms pause after each failure, a URL that never succeeds is requested
 * three times over about three seconds.
 */
private const val MAX_ATTEMPTS = 3
private const val RETRY_DELAY_MS = 1000L

class PersistentHttpRequest {
    private val scope = CoroutineScope(Dispatchers.IO)

    fun send(url: String) {
        scope.launch {
            repeat(MAX_ATTEMPTS) {
                // A response code from 200 to 399 counts as sent. Any other code counts as a
                // failure, and so does any exception, such as a bad URL or a refused connection.
                val sent = runCatching {
                    (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } in 200..399 }
                }.getOrDefault(false)
                if (sent) return@launch
                delay(RETRY_DELAY_MS)
            }
        }
    }
}
