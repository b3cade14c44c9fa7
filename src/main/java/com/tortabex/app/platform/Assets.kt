package com.tortabex.app.platform

import okio.Source

/** Read-only access to bundled assets. */
interface Assets {
    /**
     * The caller must close the returned Source; readText does this through use.
     */
    fun open(path: String): Source
    fun list(path: String): List<String>
}
