package com.tortabex.app.ui

/** A page's height in px and the chapter laid out on it. */
class PageGeometry(val height: Float, val layout: ChapterLayout)
