package com.tortabex.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] on the IO dispatcher and returns its result. */
suspend fun <T> background(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO, block).let {
        // hand the result back on the main thread
        withContext(Dispatchers.Main.immediate) { it }
    }
