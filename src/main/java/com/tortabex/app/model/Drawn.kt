package com.tortabex.app.model

/** An item drawn on a chapter canvas. One sealed polymorphic type keeps the
 *  overlay a single list. */
sealed interface Drawn
