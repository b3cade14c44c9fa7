package com.tortabex.app.data

/** A kind of study aid, with its display label. */
enum class AidKind(val label: String) {
    HARD("Hard word"),
    NAME("Person or place"),
    CUSTOM("Custom or feast"),
    SYMBOL("Symbol"),
    /**
     * Has no switch of its own; AidSwitches shows it with symbols.
     */
    NUMBER("Bible number");
}
