package com.tortabex.app.ui

import com.tortabex.app.data.OnlineBible

/** Clear every online Bible, ignoring failures. */
internal fun clearOnlineCache(impls: List<OnlineBible>) {
    // Each clear is caught separately, so one failure never skips the rest.
    impls.forEach { runCatching { it.clear() } }
}
