/*
 * Declares the empty init service and tracking API types Koin registers.
 */
package com.moloco.sdk.internal.services.init

class InitService

class InitTrackingApi
