package com.tortabex.app.model

// Note-taking tools
enum class Tool(val label: String) {
    /**
     * Each tool keeps its display text in label, separate from name.
     */
    PEN("Pen"), HIGHLIGHTER("Highlighter"), ERASER("Eraser"), LASSO("Lasso"), SELECT("Select")
}
