/*
 * Unchecked exception that the JSON wrappers throw for wrong-shape input and failed typed access.
 */
package com.tortabex.app.platform

class JSONException(message: String) : RuntimeException(message)
