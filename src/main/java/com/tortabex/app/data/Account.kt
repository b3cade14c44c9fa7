/*
 * Immutable value of two integers and a string, with value-based equality, hashing and copy.
 */
package com.tortabex.app.data

data class Account(val lo: Int, val hi: Int, val adds: String)
