package com.tortabex.app.data

internal fun <K, V> HashMap<K, V>.putIfAbsentCompat(k: K, v: V) {
    if (!containsKey(k)) put(k, v)
}

// Plain first sentence of a text: [[target|label]] links reduced to their label,
// emphasis marks dropped.
internal fun firstSentence(text: String): String {
    val t = Regex("[*_]").replace(Regex("\\[\\[[^|\\]]*\\|([^\\]]*)]]").replace(text, "\$1"), "").trim()
    // The end mark is kept and the sentence capped at 160 characters; without one, 140.
    Regex("[.!?](\\s|$)").find(t)?.range?.first?.let { end -> return t.substring(0, end + 1).take(160) }
    return t.take(140)
}
