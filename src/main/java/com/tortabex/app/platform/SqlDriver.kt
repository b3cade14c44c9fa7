package com.tortabex.app.platform

/** Opens SQLite databases; [AppContext.sql] hands one out. */
interface SqlDriver {
    /** Opens the database file at [path]; [create] makes it when missing. */
    fun open(path: String, readOnly: Boolean = false, create: Boolean = false): SqlDb

    /** Opens [path] for [helper], creating or upgrading it to [version] first. */
    fun openHelper(path: String, version: Int, helper: SqlOpenHelper): SqlHelperHandle
}
