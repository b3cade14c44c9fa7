package com.tortabex.app.ui

import com.tortabex.app.data.AzItem

// A suggested item, where it came from, and an optional picture.
class Suggestion(val item: AzItem, val from: String, val picture: String?)
