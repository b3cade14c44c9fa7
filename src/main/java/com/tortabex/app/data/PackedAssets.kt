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

/** Copies a (possibly xz-packed) asset out to a real file. */
object PackedAssets {
    /** Copy asset [path] to [dest], preferring `$path.xz` (decompressed) over the raw [path]. */
    fun copy(context: AppContext, path: String, dest: Path) {
        // The parent must exist before the temp sink can be opened.
        dest.parent?.mkdirs()
        // Decode to a sibling temp file, then rename onto [dest]: a crash mid-write leaves a stray .tmp
        // that a later copy overwrites, never a truncated file at the final path.
        val tmp = (dest.toString() + ".tmp").toPath()
        // Prefer the xz-packed copy; only a missing one falls back to the plain asset.
        val packed = try { Packs.open(context, "$path.xz") } catch (e: FileNotFoundException) { null }
        // With no .xz present, a missing raw asset throws here.
        val src = packed?.let { xz(it) } ?: Packs.open(context, path)
        // Decode is streamed source→file (writeAll), so the full asset is never held in memory at once.
        src.use { input -> fs.sink(tmp).buffer().use { out -> out.writeAll(input) } }
        // Renaming only after the full write means a failed copy leaves dest untouched.
        tmp.renameTo(dest)
    }
}
