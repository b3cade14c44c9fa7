package com.tortabex.app.data

/** Which study aids the reader shows. */
data class AidSwitches(
    val hard: Boolean,
    val names: Boolean,
    val customs: Boolean,
    val symbols: Boolean,
) {
    val any get() = hard || names || customs || symbols

    fun allows(k: AidKind) = when (k) {
        AidKind.HARD -> hard
        AidKind.NAME -> names
        AidKind.CUSTOM -> customs
        // Numbers share the symbols switch, so turning symbols off also hides numbers.
        AidKind.SYMBOL, AidKind.NUMBER -> symbols
    }
}
