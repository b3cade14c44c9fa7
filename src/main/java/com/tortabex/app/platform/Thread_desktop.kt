/*
 * Treats the Swing event dispatch thread as the desktop main thread.
 */
package com.tortabex.app.platform

import javax.swing.SwingUtilities

fun isMainThread(): Boolean = SwingUtilities.isEventDispatchThread()
