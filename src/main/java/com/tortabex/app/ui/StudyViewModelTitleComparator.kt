/*
 * Orders YouVersion.Info entries by title, using the titles' natural ordering.
 */
package com.tortabex.app.ui

import com.tortabex.app.data.YouVersion

internal val titleComparator = compareBy<YouVersion.Info> { it.title }
