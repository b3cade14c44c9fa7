package com.tortabex.app.platform

import okio.Sink
import okio.Source

/**
 * Each platform implements these; files and folders pass as PickedFile handles and open as okio
 * streams.
 */
interface Host {
    val ctx: AppContext
    val smallestWidthDp: Int
    fun watchNetwork(onAvailable: () -> Unit)
    fun open(file: PickedFile): Source
    fun create(file: PickedFile): Sink
    fun displayName(file: PickedFile): String?
    fun isImage(file: PickedFile): Boolean
    fun clipboardImage(): PickedFile?
    fun newCameraFile(): PickedFile
    fun folderName(folder: PickedFile): String
    fun writeInFolder(folder: PickedFile, name: String): Sink
    fun listFolder(folder: PickedFile, prefix: String): List<String>
    fun deleteInFolder(folder: PickedFile, name: String)

    val drive: DriveSignIn
}
