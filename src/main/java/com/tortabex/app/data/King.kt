/*
 * Immutable record for one king, with a derived year count computed from its from and to fields.
 */
package com.tortabex.app.data

data class King(
    val kingdom: String,
    val name: String,
    val from: Int,
    val to: Int,
    val verdict: Char,
    val reign: String,
    val ending: String,
    val read: List<ReadLink>,
    val picture: String,
    val caption: String,
    val az: String,
) {
    /**
     * Subtracts to from from, so from 1200 and to 1150 give 50.
     */
    val years: Int get() = from - to
}
