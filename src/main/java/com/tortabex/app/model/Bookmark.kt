/*
 * Records a bookmarked verse with its creation time and a folder name that can be omitted.
 */
package com.tortabex.app.model

data class Bookmark(val id: Long, val book: Int, val chapter: Int, val verse: Int,
                    val created: Long, val folder: String = "")
