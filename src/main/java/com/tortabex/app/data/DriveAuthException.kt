/*
 * An IOException subtype carrying only a message, catchable apart from other I/O failures.
 */
package com.tortabex.app.data

import java.io.IOException

class DriveAuthException(message: String) : IOException(message)
