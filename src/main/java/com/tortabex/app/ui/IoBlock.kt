package com.tortabex.app.ui

/** Runs a block of blocking I/O; the body of the view model's background I/O job. */
internal inline fun ioBlock(block: () -> Unit) = block()
