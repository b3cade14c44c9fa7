package com.tortabex.app.platform

import okio.Sink
import okio.Source

/**
 * What the app has to ask of whatever it is running on. Each platform's own file
 * answers it.
 * Each platform implements these; files and folders pass as PickedFile handles and open as okio
 * streams.
 */
interface Host {
    /** Where the app keeps its files and settings on this platform. */
    val ctx: AppContext

    /**
     * The narrowest width, in dp, the app should be laid out for.
     */
    val smallestWidthDp: Int

    /**
     * Run [onAvailable] whenever the internet comes back after a spell without it.
     * Called on whatever thread the watch runs on; marshalling to the UI is the
     * caller's business.
     */
    fun watchNetwork(onAvailable: () -> Unit)

    /** Opens a picked file for reading. */
    fun open(file: PickedFile): Source

    /** Creates or truncates a file to write. */
    fun create(file: PickedFile): Sink

    /** A file's display name. null if unknown. */
    fun displayName(file: PickedFile): String?

    /** Whether a picked file is a picture. */
    fun isImage(file: PickedFile): Boolean

    /** A picture on the system clipboard, as a file. null when there is none. */
    fun clipboardImage(): PickedFile?

    /** Somewhere to put a photo from the camera. */
    fun newCameraFile(): PickedFile

    /** A display name for a picked folder. */
    fun folderName(folder: PickedFile): String

    /** Creates/truncates a sibling file [name] inside [folder] for writing. */
    fun writeInFolder(folder: PickedFile, name: String): Sink

    /** Names of siblings in [folder] starting with [prefix]. */
    fun listFolder(folder: PickedFile, prefix: String): List<String>

    /** Deletes sibling file [name] in [folder], if it exists. */
    fun deleteInFolder(folder: PickedFile, name: String)

    /** Signing in to Google Drive. */
    val drive: DriveSignIn

    /** The platform's quiet mode, or null where there is none. */
    val quiet: QuietMode? get() = null

    /** Opens the system's internet settings; whether it could. */
    fun openInternetPanel(): Boolean = false

    /** Whether the current connection is metered. */
    fun meteredNetwork(): Boolean = false
}
