/*
 * Wraps a file's string id, with equality by value as a data class.
 */
package com.tortabex.app.platform

data class PickedFile(val id: String)
