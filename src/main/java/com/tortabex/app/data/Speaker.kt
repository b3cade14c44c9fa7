/*
 * An immutable pair of an integer verse and a label string.
 */
package com.tortabex.app.data

data class Speaker(val verse: Int, val label: String)
