/*
 * Holds an HTTP status and raw body; text decodes it as UTF-8.
 */
package com.tortabex.app.platform

class HttpResult(val status: Int, val body: ByteArray) { val text get() = body.decodeToString() }
