package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The icons of the book picker's title buttons: clear goes back to the books, reset back to the chapters. */
internal object BookPickerBackIcons {
    val clearButtonContent: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
    val resetButtonContent: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
}
