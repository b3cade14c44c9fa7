package com.tortabex.app.data

/** Which study aid categories are switched on. */
data class AidSwitches(
    val hard: Boolean,
    val names: Boolean,
    /** Customs/feasts and Bible A–Z share this switch. */
    val customs: Boolean,
    /** Symbols and Bible numbers share this switch. */
    val symbols: Boolean
) {
    val any: Boolean get() = hard || names || customs || symbols

    /**
     * No else branch, so a new AidKind will not compile until it is mapped to a switch.
     */
    fun allows(k: AidKind): Boolean = when (k) {
        AidKind.HARD -> hard
        AidKind.NAME -> names
        AidKind.CUSTOM, AidKind.AZ -> customs
        // Numbers share the symbols switch, so turning symbols off also hides numbers.
        AidKind.SYMBOL, AidKind.NUMBER -> symbols
    }
}
