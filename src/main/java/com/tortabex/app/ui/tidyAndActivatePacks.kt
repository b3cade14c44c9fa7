/*
 * Runs Packs.tidy, then Packs.activateAll; a failing tidy still lets activateAll run.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.Packs

fun StudyViewModel.tidyAndActivatePacks() {
    runCatching { Packs.tidy(ctx) }
    runCatching { Packs.activateAll(ctx) }
}
