package com.tortabex.app.ui

import com.tortabex.app.data.AzItem

/**
 * Opens one A to Z item when it is tapped.
 */
class OpenAzItemAction(private val vm: StudyViewModel, private val item: AzItem) {
    /**
     * Each tap passes the item fixed at construction to open.
     */
    operator fun invoke() = open(vm, item)
}
