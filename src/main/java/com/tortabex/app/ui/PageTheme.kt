package com.tortabex.app.ui

import androidx.compose.ui.graphics.Color

/** Page color palettes. */
enum class PageTheme(
    val labelEn: String, val page: Color, val surround: Color, val text: Color, val margin: Color, val rule: Color, val dark: Boolean, val accent: Color,
    /** Chrome surface; defaults to the page. */
    val chrome: Color = page,
    /** Chrome ink; defaults to the text. */
    val chromeInk: Color = text,
    /** The family a theme belongs to ("Dark", "Light" or "Neon") — the palette's headings. */
    val groupEn: String = if (dark) trKey("Dark") else trKey("Light"),
) {
    /**
     * Arguments run label, page, surround, text, margin, rule, dark, accent. These first four omit
     * the rest, so chrome takes the page colour, chromeInk the text colour, and the group follows
     * dark.
     */
    LIGHT(trKey("Light"), Color(0xFFFFFFFF), Color(0xFFE6E8EC), Color(0xFF1C1D21), Color(0xFFF5F7FA), Color(0xFFBEC8D7), false, Color(0xFF2F5BA8)),
    SEPIA(trKey("Sepia"), Color(0xFFEFE9DF), Color(0xFFD8D0C3), Color(0xFF35302A), Color(0xFFE8E1D5), Color(0xFFB4A690), false, Color(0xFF7A6038)),
    DARK(trKey("Dark"), Color(0xFF1F1F1F), Color(0xFF111111), Color(0xFFDADADA), Color(0xFF272727), Color(0xFF3A3A3A), true, Color(0xFFE0C08A)),
    // The soft blush of a very-light rose clay — a warm, quiet page.
    ROSE(trKey("Rose"), Color(0xFFFFF8F9), Color(0xFFF1DDE3), Color(0xFF3A2730), Color(0xFFFCEFF2), Color(0xFFE1A5B9), false, Color(0xFFA8325F)),

    // ---- Neon: rich, readable dark tints with one neon accent ----
    // A neon pink accent on a violet black; every body ink is near‑white for high contrast.
    // The Neon themes set group explicitly. Without it, dark = true would list them under "Dark".
    NEON_NIGHT(trKey("Neon Night"), Color(0xFF0E0B1A), Color(0xFF08060F), Color(0xFFECE8FF), Color(0xFF130F24), Color(0xFF3A2F66), true, Color(0xFFFF3FD8), Color(0xFF18122C), Color(0xFFC9C2EE), trKey("Neon")),
    // A neon lime accent on near black.
    CYBER_LIME(trKey("Cyber Lime"), Color(0xFF0B100C), Color(0xFF060906), Color(0xFFE4FBE8), Color(0xFF0F1611), Color(0xFF2A3D2D), true, Color(0xFFB8FF3C), Color(0xFF121A14), Color(0xFFB7CDBB), trKey("Neon")),
    // A neon orange accent on deep violet.
    SYNTHWAVE(trKey("Synthwave"), Color(0xFF1B1030), Color(0xFF120A22), Color(0xFFFBE8FF), Color(0xFF20133A), Color(0xFF4A2E72), true, Color(0xFFFF7A1A), Color(0xFF251640), Color(0xFFD6C2EC), trKey("Neon")),
    // A neon blue accent on near black.
    ELECTRIC_BLUE(trKey("Electric Blue"), Color(0xFF06121F), Color(0xFF030A12), Color(0xFFDCF1FF), Color(0xFF0A1828), Color(0xFF1F3A57), true, Color(0xFF19B5FF), Color(0xFF0C1C2E), Color(0xFFA9C6DC), trKey("Neon")),

    // ---- Dark ----
    // A deep blue‑black: calmer and more "night" than Dark.
    MIDNIGHT(trKey("Midnight"), Color(0xFF141B2B), Color(0xFF0D1320), Color(0xFFDCE3F0), Color(0xFF18203A), Color(0xFF2C3854), true, Color(0xFF7EA6FF), Color(0xFF1A2336), Color(0xFFAEB8CC), trKey("Dark")),
    // Warm coffee darks; the accent is a softened caramel.
    MOCHA(trKey("Mocha"), Color(0xFF251D18), Color(0xFF1A1411), Color(0xFFEBDCCB), Color(0xFF2A211B), Color(0xFF45372C), true, Color(0xFFE0A96D), Color(0xFF2E241E), Color(0xFFC9B6A2), trKey("Dark")),
    // Arctic blue‑greys (Nord), a cold, quiet page with a frost accent.
    NORD(trKey("Nord"), Color(0xFF1F242C), Color(0xFF171B21), Color(0xFFD8DEE6), Color(0xFF232931), Color(0xFF38414D), true, Color(0xFF62C0BE), Color(0xFF262C35), Color(0xFFAAB3BF), trKey("Dark")),
    // ACCESSIBILITY: pure‑black ground with pure‑white text and a bright yellow accent.
    // Here chrome and chromeInk equal page and text, the same as the defaults would give.
    HIGH_CONTRAST(trKey("High Contrast"), Color(0xFF000000), Color(0xFF1A1A1A), Color(0xFFFFFFFF), Color(0xFF0A0A0A), Color(0xFF4D4D4D), true, Color(0xFFFFD400), Color(0xFF000000), Color(0xFFFFFFFF)),

    // ---- Light ----
    // The page barely green; margins and chrome are a leaf‑mist tint of it.
    // The light themes from here on give chrome its own shade but default to "Light".
    FOREST(trKey("Forest"), Color(0xFFF3F6EF), Color(0xFFDDE5D5), Color(0xFF1F2A1E), Color(0xFFEDF2E7), Color(0xFFC2D0B8), false, Color(0xFF386F47), Color(0xFFE5ECDE), Color(0xFF4A5848)),
    // The page barely blue; margins and chrome are a sky‑mist.
    OCEAN(trKey("Ocean"), Color(0xFFF1F8FA), Color(0xFFD3E5EB), Color(0xFF13303A), Color(0xFFEAF4F7), Color(0xFFB6D3DB), false, Color(0xFF0E707E), Color(0xFFE0EEF2), Color(0xFF3F5B64)),
    // Peach sky: the page barely peach; margins and chrome are a sunset‑mist.
    SUNSET(trKey("Sunset"), Color(0xFFFFF6EE), Color(0xFFF2DCCB), Color(0xFF3A2318), Color(0xFFFDEFE3), Color(0xFFEFC9AE), false, Color(0xFFAE421D), Color(0xFFFBE6D4), Color(0xFF6B4A3A)),
    // A whisper of violet; margins and chrome are a lavender‑mist.
    LILAC(trKey("Lilac"), Color(0xFFFCFAFF), Color(0xFFE4DDF0), Color(0xFF2E2838), Color(0xFFF6F2FC), Color(0xFFD6C8EC), false, Color(0xFF7448A8), Color(0xFFF1EBFA), Color(0xFF574E68));

    /**
     * Label and group both go through tr on every read, so neither is stored translated.
     */
    val label: String get() = tr(labelEn)
    /** The palette heading this theme sits under. */
    val group: String get() = tr(groupEn)
}
