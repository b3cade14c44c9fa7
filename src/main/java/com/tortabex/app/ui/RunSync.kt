/*
 * Runs one sync pass through the given engine and returns its result.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.SyncEngine
import com.tortabex.app.data.SyncResult

private class RunSync(private val engine: SyncEngine) {
    suspend fun invoke(): SyncResult = engine.sync()
}
