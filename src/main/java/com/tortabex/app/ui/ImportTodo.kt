/*
 * Builds study data for each listed version whose opened asset database isn't built yet, closing
 * each asset after use.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.BibleVersion
import com.tortabex.app.data.ImportStudy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudyViewModel.importTodo(todo: List<BibleVersion>) {
    for (version in todo) {
        // Any failure is dropped, so later versions still import.
        runCatching {
            ctx.sql.open(version.asset).use { opened ->
                if (!ImportStudy.isBuilt(opened)) {
                    withContext(Dispatchers.Main) { importing = true }
                    buildStudy(opened, version.code, null)
                }
            }
        }
    }
}
