package com.tortabex.app.ui

import com.tortabex.app.platform.SqlDb

private class SyncSketchRef(private val receiver: StudyViewModel) {
    /**
     * Forwards the given database to sketchesSynced on the view model.
     */
    operator fun invoke(db: SqlDb) = receiver.sketchesSynced(db)
}
