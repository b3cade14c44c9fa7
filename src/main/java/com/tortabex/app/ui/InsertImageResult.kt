package com.tortabex.app.ui

import com.tortabex.app.platform.PickedFile

/** Imports a picked image for the item [id]. */
fun StudyViewModel.insertImageResult(uri: PickedFile, id: Long): Pair<String, Float> =
    importImage(uri, id)
