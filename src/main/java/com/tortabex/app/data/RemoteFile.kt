package com.tortabex.app.data

/** A file in a [SyncStore]: its id there, its name, and when it was last written (ms). */
data class RemoteFile(val id: String, val name: String, val modified: Long)
