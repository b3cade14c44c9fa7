/*
 * Records only the Offset where a lasso drag began.
 */
package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset

internal class LassoDrag(
    val start: Offset,
)
