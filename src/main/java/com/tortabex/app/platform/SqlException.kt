package com.tortabex.app.platform

/**
 * Thrown for any SQL error on either platform.
 */
open class SqlException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
