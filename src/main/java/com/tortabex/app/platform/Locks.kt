/*
 * Runs block while holding the monitor of lock and returns its result.
 */
package com.tortabex.app.platform

inline fun <T> locked(lock: Any, block: () -> T): T = synchronized(lock, block)
