/*
 * Shared contract for annotation kinds: each has an id and is tied to a layer, book and chapter.
 */
package com.tortabex.app.model

// ---------- Annotations ----------

sealed interface Annotation {
    val id: Long; val layerId: Long; val book: Int; val chapter: Int
}
