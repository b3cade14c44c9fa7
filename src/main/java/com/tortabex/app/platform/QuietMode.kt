package com.tortabex.app.platform

/** A quiet mode the app can switch on and off, where the platform has one. */
interface QuietMode {
    /** Whether the app has access to switch it. */
    fun allowed(): Boolean
    /** Switches it on; whether that worked. */
    fun turnOn(): Boolean
    /**
     * Unlike turnOn, this gives no result for whether it worked.
     */
    fun turnOff()
    fun isOn(): Boolean
    /** Asks for access to switch it. */
    fun askAccess()
}
