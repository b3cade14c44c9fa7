package com.tortabex.app.data

/** One event that more than one book tells, with each book's account. */
data class SameEvent(val id: Int, val title: String, val accounts: List<Account>)
