package com.tortabex.app.ui

/** A laid-out page in the scroll sequence, placed at pixel offset [top]. */
class PlacedPage(val geo: PageGeometry, val top: Float) {
    /**
     * Computed on each read, so it follows geo.height.
     */
    val bottom get() = top + geo.height
    val layout get() = geo.layout
}
