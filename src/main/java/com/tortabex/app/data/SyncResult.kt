package com.tortabex.app.data

/** Outcome of one sync pass. */
data class SyncResult(val received: Int, val sent: Int, val changedImages: Int = 0) {
    /**
     * Sent items alone never count as a change; only received items or changed images do.
     */
    val changed: Boolean get() = received > 0 || changedImages > 0
}
