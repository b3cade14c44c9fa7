/*
 * Value class pairing a text string with float x and y coordinates.
 */
package com.tortabex.app.data

data class PictureLabel(val x: Float, val y: Float, val text: String)
