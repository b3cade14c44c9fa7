@file:JvmName("LocalizedKt")

package com.tortabex.app.data

import com.tortabex.app.platform.AppContext

/** A name's display form in the active language. */
fun NameEntry.shown(context: AppContext): String = NameLabels.of(context, uid, name)
