package com.tortabex.app.data

import com.tortabex.app.ui.Lang

/**
 * One piece of language-keyed data, shared across the screens that show it —
 * loaded the first time it's requested, and again when the interface language
 * changes.
 */
class LangCache<T> {
    @Volatile private var value: T? = null
    @Volatile private var lang: String? = null
    private val lock = Any()

    fun get(load: () -> T): T {
        val code = Lang.code
        val hit = value
        // A null result is never a hit, so a load that returns null reruns on every call.
        if (hit != null && lang == code) return hit
        // Re-check under the lock so concurrent callers load only once.
        synchronized(lock) {
            value?.let { if (lang == code) return it }
            // Loads run one at a time under the lock; if one throws, nothing is stored.
            return load().also {
                value = it
                lang = code
            }
        }
    }
}
