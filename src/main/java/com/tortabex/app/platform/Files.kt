/*
 * Extension functions on okio Path route each operation through the shared fs property with
 * java.io.File-style names. Metadata queries return false or 0 for a missing path, while delete,
 * deleteRecursively and renameTo report failure as false instead of throwing.
 */
package com.tortabex.app.platform

import java.io.IOException
import okio.BufferedSink
import okio.BufferedSource
import okio.Path
import okio.buffer

// Filesystem (okio) helpers exposed with java.io.File-like method names.

// ---- existence / metadata ----
fun Path.exists(): Boolean = fs.exists(this)
fun Path.isFile(): Boolean = fs.metadataOrNull(this)?.isRegularFile == true
fun Path.isDirectory(): Boolean = fs.metadataOrNull(this)?.isDirectory == true
/**
 * A missing path and an empty file both give 0.
 */
fun Path.length(): Long = fs.metadataOrNull(this)?.size ?: 0L
fun Path.lastModified(): Long = fs.metadataOrNull(this)?.lastModifiedAtMillis ?: 0L

// ---- deletion ----
fun Path.delete(): Boolean = if (fs.exists(this)) runCatching { fs.delete(this) }.isSuccess else false
fun Path.deleteRecursively(): Boolean = runCatching { fs.deleteRecursively(this) }.isSuccess

// ---- directories ----
/** Returns this path after ensuring the directory (and parents) exist. */
fun Path.mkdirs(): Path = this.also { fs.createDirectories(it) }
/**
 * Null, not an empty list, when the path is missing or is a regular file.
 */
fun Path.listFiles(): List<Path>? = if (isDirectory()) fs.list(this) else null

// ---- bulk read / write ----
fun Path.readBytes(): ByteArray = fs.read(this) { readByteArray() }
fun Path.readText(): String = fs.read(this) { readUtf8() }
fun Path.writeBytes(b: ByteArray) { fs.write(this) { write(b) } }
fun Path.writeText(s: String) { fs.write(this) { writeUtf8(s) } }
/**
 * Text ending in a newline yields a trailing empty string, so "a\n" gives ["a", ""].
 */
fun Path.lines(): List<String> = readText().lines()

// ---- move / copy ----
fun Path.renameTo(to: Path): Boolean = runCatching { fs.atomicMove(this, to) }.isSuccess

fun Path.copyTo(to: Path, overwrite: Boolean = false): Path {
    if (!overwrite && fs.exists(to)) throw IOException("$to already exists")
    // Creating the parent lets a copy target a directory that does not exist yet.
    to.parent?.let { fs.createDirectories(it) }
    fs.copy(this, to)
    return to
}

/**
 * Overwrite is passed down to every nested copy, so one existing file stops the copy with an
 * IOException.
 */
fun Path.copyRecursively(to: Path, overwrite: Boolean = false) {
    fs.createDirectories(to)
    for (p in fs.list(this)) {
        val dest = to.resolve(p.name)
        if (p.isDirectory()) p.copyRecursively(dest, overwrite) else p.copyTo(dest, overwrite)
    }
}

// ---- streaming ----
// The caller owns the returned stream and must close it.
fun Path.source(): BufferedSource = fs.source(this).buffer()
fun Path.sink(): BufferedSink = fs.sink(this).buffer()
