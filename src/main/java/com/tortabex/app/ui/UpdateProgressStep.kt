/*
 * Records download progress and switches to INSTALLING once got reaches total.
 */
package com.tortabex.app.ui

internal fun updateProgressStep(u: StudyViewModel.PackUpdate, got: Long, total: Long) {
    u.got = got
    if (got >= total) u.state = StudyViewModel.UpdateState.INSTALLING
}
