/*
 * Looks up the name entry for a uid by delegating to study.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.NameEntry

suspend fun StudyViewModel.nameForUid(uid: String): NameEntry? = study.nameByUid(uid)
