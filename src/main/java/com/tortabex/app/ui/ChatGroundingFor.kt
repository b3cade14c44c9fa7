package com.tortabex.app.ui

import com.tortabex.app.data.AppSource

/**
 * Sources to cite for a chat answer to [question].
 */
internal fun chatGroundingFor(model: StudyViewModel, question: String): List<AppSource> =
    model.chatGrounding(question)
