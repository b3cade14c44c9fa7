package com.tortabex.app.model

/** What the reader search reaches. */
enum class SearchScope(val label: String) {
    ALL("Whole Bible"),
    OT("Old Testament"),
    NT("New Testament"),
    /**
     * Unlike the others, BOOK reaches only the book currently open.
     */
    BOOK("This book");
}
