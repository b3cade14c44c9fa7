/*
 * Composable icon button that clears the picked book by passing null to setBookValue, using
 * BookPickerBackIcons.clearButtonContent as its icon.
 */
package com.tortabex.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class BookPickerClearButton(
    private val pickedBook: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = { setBookValue(pickedBook, null) }, content = BookPickerBackIcons.clearButtonContent)
    }
}
