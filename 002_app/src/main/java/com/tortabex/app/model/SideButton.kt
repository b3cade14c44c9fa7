package com.tortabex.app.model

/** What the side button does. */
enum class SideButton(val label: String, val tool: Tool?) {
    /**
     * OFF carries no Tool, so callers must handle a null tool.
     */
    ERASER("Eraser", Tool.ERASER),
    LASSO("Lasso", Tool.LASSO),
    OFF("Nothing", null);              // no tool
}
