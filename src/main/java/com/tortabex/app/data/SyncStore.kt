package com.tortabex.app.data

/** A remote store that sync lists, reads, writes and deletes files in. */
interface SyncStore {
    fun list(): List<RemoteFile>
    /**
     * read and delete take a file obtained from list(); write takes only a name.
     */
    fun read(f: RemoteFile): ByteArray
    fun write(name: String, data: ByteArray)
    fun delete(f: RemoteFile)
}
