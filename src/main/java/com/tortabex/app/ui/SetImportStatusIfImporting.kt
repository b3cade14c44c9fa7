package com.tortabex.app.ui

/**
 * Show [status] in the import status line, but only while an import is running.
 */
internal fun StudyViewModel.setImportStatusIfImporting(status: String) {
    // Outside an import the status is dropped; importStatus stays unchanged.
    if (importing) importStatus = status
}
