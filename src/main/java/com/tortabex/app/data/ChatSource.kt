package com.tortabex.app.data

/** A source an AI chat answer drew on: one of the [AppSource]s the question was grounded on. */
typealias ChatSource = AppSource
