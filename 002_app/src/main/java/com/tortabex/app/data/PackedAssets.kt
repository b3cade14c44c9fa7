package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.renameTo
import com.tortabex.app.platform.xz

import java.io.FileNotFoundException

import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Asset loader that transparently uses an `.xz`-packed asset when present, else the raw asset.
 * Decode is streamed source→file (writeAll), so the full asset is never held in memory at once.
 */
object PackedAssets {

    /** Copy asset [path] to [dest], preferring `$path.xz` (decompressed) over the raw [path]. */
    fun copy(context: AppContext, path: String, dest: Path) {
        // The parent must exist before the temp sink can be opened.
        dest.parent?.let { mkdirs(it) }
        // Decode to a sibling temp file, then rename onto [dest]: a crash mid-write leaves a stray .tmp
        // that a later copy overwrites, never a truncated file at the final path.
        val tmp = (dest.toString() + ".tmp").toPath()
        // Only FileNotFoundException means no packed copy; any other open failure propagates.
        val packed = try { context.assets.open(path + ".xz") } catch (e: FileNotFoundException) { null }
        // With no .xz present, a missing raw asset throws here.
        val src: okio.Source = if (packed != null) xz(packed) else context.assets.open(path)
        src.use { input -> fs.sink(tmp).buffer().use { sink -> sink.writeAll(input) } }
        // Rename runs only after both streams close, so dest receives complete bytes.
        renameTo(tmp, dest)
    }
}
