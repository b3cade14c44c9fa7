/*
 * Calls expireOnline on the view model and does nothing else.
 */
package com.tortabex.app.ui

fun StudyViewModel.expireOnlineNow() {
    expireOnline()
}
