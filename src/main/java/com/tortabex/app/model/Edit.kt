package com.tortabex.app.model

/** One gesture's change, undone as one step: what it added and what it removed. */
data class Edit(val added: List<Annotation>, val removed: List<Annotation>)
