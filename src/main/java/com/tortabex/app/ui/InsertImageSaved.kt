/*
 * Hands one picked-image import, with its id, to the view model's importImage and returns its
 * pair.
 */
package com.tortabex.app.ui

import com.tortabex.app.platform.PickedFile

internal class InsertImageSaved(private val viewModel: StudyViewModel, private val uri: PickedFile, private val id:Long) {
    suspend fun run(): Pair<String, Float> {
        return viewModel.importImage(uri, id)
    }
}
