@file:JvmName("AppUpdatesKt")

package com.tortabex.app.data

import com.tortabex.app.AppConfig

/** Where this copy's rating goes, on stores that have one. */
fun storePageOrNull(): String? = AppUpdates.storePage(AppConfig.source)
