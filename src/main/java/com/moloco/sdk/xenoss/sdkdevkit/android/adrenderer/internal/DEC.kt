/*
 * Declares an empty internal class with no members.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

internal class DEC
