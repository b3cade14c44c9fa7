package com.tortabex.app.ui

import androidx.compose.ui.graphics.Color

/** A page colour theme. */
enum class PageTheme(
    val label: String,
    val page: Color,
    val surround: Color,
    val text: Color,
    val margin: Color,
    val rule: Color,
    val dark: Boolean,
    val accent: Color,
    /** Chrome surface; defaults to the page. */
    val chrome: Color = page,
    /** Chrome ink; defaults to the text. */
    val chromeInk: Color = text,
    /** Group the theme is listed under; defaults by darkness. */
    val group: String = if (dark) "Dark" else "Light",
) {
    /**
     * Positional order is label, page, surround, text, margin, rule. The defaults for chrome,
     * chromeInk and group read page, text and dark, so those must stay declared first. LIGHT,
     * SEPIA, DARK and ROSE rely on them: chrome is page, chromeInk is text, and group is "Light"
     * or "Dark".
     */
    LIGHT("Light", Color(0xFFFFFFFF), Color(0xFFE6E8EC), Color(0xFF1C1D21),
        Color(0xFFF5F7FA), Color(0xFFBEC8D7), dark = false, accent = Color(0xFF2F5BA8)),
    SEPIA("Sepia", Color(0xFFEFE9DF), Color(0xFFD8D0C3), Color(0xFF35302A),
        Color(0xFFE8E1D5), Color(0xFFB4A690), dark = false, accent = Color(0xFF7A6038)),
    DARK("Dark", Color(0xFF1F1F1F), Color(0xFF111111), Color(0xFFDADADA),
        Color(0xFF272727), Color(0xFF3A3A3A), dark = true, accent = Color(0xFFE0C08A)),
    ROSE("Rose", Color(0xFFFFF8F9), Color(0xFFF1DDE3), Color(0xFF3A2730),
        Color(0xFFFCEFF2), Color(0xFFE1A5B9), dark = false, accent = Color(0xFFA8325F)),
    /**
     * The Neon themes set group explicitly. Without it, dark = true would list them under "Dark".
     */
    NEON_NIGHT("Neon Night", Color(0xFF0E0B1A), Color(0xFF08060F), Color(0xFFECE8FF),
        Color(0xFF130F24), Color(0xFF3A2F66), dark = true,
        accent = Color(0xFFFF3FD8), chrome = Color(0xFF18122C), chromeInk = Color(0xFFC9C2EE),
        group = "Neon"),
    CYBER_LIME("Cyber Lime", Color(0xFF0B100C), Color(0xFF060906), Color(0xFFE4FBE8),
        Color(0xFF0F1611), Color(0xFF2A3D2D), dark = true,
        accent = Color(0xFFB8FF3C), chrome = Color(0xFF121A14), chromeInk = Color(0xFFB7CDBB),
        group = "Neon"),
    SYNTHWAVE("Synthwave", Color(0xFF1B1030), Color(0xFF120A22), Color(0xFFFBE8FF),
        Color(0xFF20133A), Color(0xFF4A2E72), dark = true,
        accent = Color(0xFFFF7A1A), chrome = Color(0xFF251640), chromeInk = Color(0xFFD6C2EC),
        group = "Neon"),
    ELECTRIC_BLUE("Electric Blue", Color(0xFF06121F), Color(0xFF030A12), Color(0xFFDCF1FF),
        Color(0xFF0A1828), Color(0xFF1F3A57), dark = true,
        accent = Color(0xFF19B5FF), chrome = Color(0xFF0C1C2E), chromeInk = Color(0xFFA9C6DC),
        group = "Neon"),
    /**
     * Midnight through High Contrast set their own chrome but keep the default group, so they list
     * under "Dark".
     */
    MIDNIGHT("Midnight", Color(0xFF141B2B), Color(0xFF0D1320), Color(0xFFDCE3F0),
        Color(0xFF18203A), Color(0xFF2C3854), dark = true,
        accent = Color(0xFF7EA6FF), chrome = Color(0xFF1A2336), chromeInk = Color(0xFFAEB8CC)),
    MOCHA("Mocha", Color(0xFF251D18), Color(0xFF1A1411), Color(0xFFEBDCCB),
        Color(0xFF2A211B), Color(0xFF45372C), dark = true,
        accent = Color(0xFFE0A96D), chrome = Color(0xFF2E241E), chromeInk = Color(0xFFC9B6A2)),
    NORD("Nord", Color(0xFF1F242C), Color(0xFF171B21), Color(0xFFD8DEE6),
        Color(0xFF232931), Color(0xFF38414D), dark = true,
        accent = Color(0xFF62C0BE), chrome = Color(0xFF262C35), chromeInk = Color(0xFFAAB3BF)),
    /**
     * Here chrome and chromeInk equal page and text, the same as the defaults would give.
     */
    HIGH_CONTRAST("High Contrast", Color(0xFF000000), Color(0xFF1A1A1A), Color(0xFFFFFFFF),
        Color(0xFF0A0A0A), Color(0xFF4D4D4D), dark = true,
        accent = Color(0xFFFFD400), chrome = Color(0xFF000000), chromeInk = Color(0xFFFFFFFF)),
    /**
     * The light themes from here on give chrome its own shade but default to "Light".
     */
    FOREST("Forest", Color(0xFFF3F6EF), Color(0xFFDDE5D5), Color(0xFF1F2A1E),
        Color(0xFFEDF2E7), Color(0xFFC2D0B8), dark = false,
        accent = Color(0xFF386F47), chrome = Color(0xFFE5ECDE), chromeInk = Color(0xFF4A5848)),
    OCEAN("Ocean", Color(0xFFF1F8FA), Color(0xFFD3E5EB), Color(0xFF13303A),
        Color(0xFFEAF4F7), Color(0xFFB6D3DB), dark = false,
        accent = Color(0xFF0E707E), chrome = Color(0xFFE0EEF2), chromeInk = Color(0xFF3F5B64)),
    SUNSET("Sunset", Color(0xFFFFF6EE), Color(0xFFF2DCCB), Color(0xFF3A2318),
        Color(0xFFFDEFE3), Color(0xFFEFC9AE), dark = false,
        accent = Color(0xFFAE421D), chrome = Color(0xFFFBE6D4), chromeInk = Color(0xFF6B4A3A)),
    LILAC("Lilac", Color(0xFFFCFAFF), Color(0xFFE4DDF0), Color(0xFF2E2838),
        Color(0xFFF6F2FC), Color(0xFFD6C8EC), dark = false,
        accent = Color(0xFF7448A8), chrome = Color(0xFFF1EBFA), chromeInk = Color(0xFF574E68));
}
