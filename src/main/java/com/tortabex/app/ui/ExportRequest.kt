/*
 * Carries a picked destination file, a PDF flag, and an optional layer, null by default.
 */
package com.tortabex.app.ui

import com.tortabex.app.platform.PickedFile

data class ExportRequest(val uri: PickedFile, val pdf: Boolean, val layer: Long? = null)
