/*
 * Declares the empty init response type that the Koin factory passes to AdFactory.
 */
package com.moloco.sdk

object Init {
    class SDKInitResponse
}
