/*
 * Groups one offering's text fields and reading links into an immutable value compared field by
 * field.
 */
package com.tortabex.app.data

data class Offering(
    val section: String,
    val name: String,
    val hebrew: String,
    val offered: String,
    val why: String,
    val how: String,
    val christ: String,
    val read: List<ReadLink>,
    val picture: String,
    val az: String,
    /** What feast/occasion if applicable. */
    val feast: String,
)
