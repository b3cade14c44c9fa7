package com.tortabex.app.ui

import com.tortabex.app.data.AzItem

/**
 * Opens one A to Z item from the A to Z listing when it is tapped.
 */
class OpenAzItemMenuAction(private val vm: StudyViewModel, private val item: AzItem) {
    /**
     * Makes the same open call as OpenAzItemAction, so both open an item alike.
     */
    operator fun invoke() = open(vm, item)
}
