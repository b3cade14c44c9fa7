/*
 * Looks up the email of the Drive account for the given token.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.DriveStore

private class SyncEmailLookup(private val token: String) {
    suspend fun invoke() = DriveStore(token).email()
}
