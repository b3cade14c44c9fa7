/*
 * Sets a produce-state value to the verse list that vm.text(version).chapter returns for b and c,
 * run inside background.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.tortabex.app.model.Verse

private class BookPickerVersesProducer(
    private val vm: StudyViewModel,
    private val version: String,
    private val b: Int?,
    private val c: Int?,
) : suspend (ProduceStateScope<List<Verse>>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<List<Verse>>) {
        // Requires b and c to be non-null, since !! throws on null.
        scope.value = background { vm.text(version).chapter(b!!, c!!) }
    }
}
