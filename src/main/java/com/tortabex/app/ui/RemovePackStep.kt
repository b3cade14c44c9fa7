package com.tortabex.app.ui

import com.tortabex.app.data.Packs

/** Uninstall a content pack by id. */
fun StudyViewModel.removePackStep(id: String) { Packs.remove(ctx, id) }
