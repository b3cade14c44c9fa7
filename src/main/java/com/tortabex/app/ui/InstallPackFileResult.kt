/*
 * Copies a picked pack file to a fixed temp path under packs/.downloads, installs it, and wraps
 * the outcome or any exception in a Result.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.Packs
import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.sink

internal class InstallPackFileResult(private val viewModel: StudyViewModel, private val file: PickedFile) {
    suspend fun run(): Result<String> = runCatching {
        val tmp = viewModel.ctx.filesDir.resolve("packs").resolve(".downloads").mkdirs().resolve("picked.iwpack")
        // The temp copy is deleted whether the install succeeds or throws.
        try {
            viewModel.host.open(file).use { src -> tmp.sink().use { it.writeAll(src) } }
            Packs.install(viewModel.ctx, tmp)
        } finally { tmp.delete() }
    }
}
