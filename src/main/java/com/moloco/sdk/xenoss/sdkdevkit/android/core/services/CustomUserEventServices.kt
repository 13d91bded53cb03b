/*
 * Declares two empty service classes, which XenossKoinContext registers as singletons.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

class CustomUserEventConfigService

class CustomUserEventBuilderService
