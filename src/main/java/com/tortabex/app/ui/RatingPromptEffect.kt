package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.tortabex.app.AppConfig
import com.tortabex.app.platform.nowMillis

/**
 * On the Home door, asks for a rating through the platform's hook when it is due. Where nothing
 * set [AppConfig.askForRating], nothing is asked; the desktop's main sets a stand-in for a store's review dialog.
 */
@Composable
internal fun RatingPromptEffect(vm: StudyViewModel) {
    val ask = AppConfig.askForRating ?: return
    LaunchedEffect(Unit) {
        vm.maybeAskForRating(
            vm.firstUse, vm.prefs.getLong("ratingAsked", 0L), vm.prefs.getString("ratingAskedFor", null) ?: "",
            AppConfig.versionName, nowMillis(), ask,
        )
    }
}
