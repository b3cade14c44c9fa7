package com.tortabex.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.tortabex.app.platform.AppContext

/** Provides the platform [AppContext] app-wide. */
val LocalAppContext: ProvidableCompositionLocal<AppContext> =
    staticCompositionLocalOf<AppContext> { error("No AppContext provided") }
