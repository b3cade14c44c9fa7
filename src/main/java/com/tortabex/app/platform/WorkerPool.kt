/*
 * Runs each submitted block as a coroutine on IO threads capped at the given count; the supervisor
 * job keeps one failing block from cancelling the rest.
 */
package com.tortabex.app.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** A small bounded pool for off-main work. */
class WorkerPool(threads: Int) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(threads))
    fun execute(block: () -> Unit) { scope.launch { block() } }
}
