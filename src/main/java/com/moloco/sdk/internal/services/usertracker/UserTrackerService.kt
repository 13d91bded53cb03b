/*
 * Declares the empty user tracker service type Koin registers once.
 */
package com.moloco.sdk.internal.services.usertracker

class UserTrackerService
