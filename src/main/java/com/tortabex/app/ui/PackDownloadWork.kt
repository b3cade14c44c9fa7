package com.tortabex.app.ui

import androidx.lifecycle.viewModelScope
import com.tortabex.app.data.Packs
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetches the listing if the pack isn't in the known one, then downloads the pack. Failures come back in the Result. */
class PackDownloadWork(private val viewModel: StudyViewModel, private val id: String, private val packRun: StudyViewModel.PackRun) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        // Reuses the known listing; the index is fetched only when there is no listing or this id
        // is missing from it.
        val listed = viewModel.packsListed?.firstOrNull { it.id == id } ?: run {
            val list = Packs.fetchIndex(viewModel.ctx)
            withContext(Dispatchers.Main) { viewModel.packsListed = list }
            // A missing id throws, which runCatching turns into a failed Result.
            list.firstOrNull { it.id == id } ?: throw IOException(tr("It isn't on the website yet; try again later"))
        }
        // Progress is reported in viewModelScope, and packRun.stop is polled to halt.
        Packs.download(viewModel.ctx, listed, progress = { got, total ->
            viewModel.viewModelScope.launch { viewModel.recordPackProgress(id, got, total) }
        }, stop = { packRun.stop })
    }
}
