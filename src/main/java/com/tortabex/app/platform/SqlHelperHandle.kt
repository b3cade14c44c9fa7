package com.tortabex.app.platform

/** Platform glue for [SqlOpenHelper]: the connections it hands out. */
interface SqlHelperHandle : AutoCloseable {
    /**
     * SqlOpenHelper reads these on every database access without caching them.
     */
    val writable: SqlDb
    val readable: SqlDb
}
