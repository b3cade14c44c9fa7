package com.tortabex.app.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Coarse English name for an ARGB color. */
fun colorName(argb: Int): String {
    val c = Color(argb)
    val mx = maxOf(c.red, c.green, c.blue)
    val mn = minOf(c.red, c.green, c.blue)
    val d = mx - mn
    // A small spread between channels counts as grey, so no hue is computed.
    if (d < 0.12f) return when {
        mx > 0.9f -> "white"
        mx < 0.2f -> "black"
        else -> "grey"
    }
    val h = when {
        // This is the HSV hue in degrees. For 0xFF3366CC, r=0.2, g=0.4 and b=0.8, so h =
        // 60*((0.2-0.4)/0.6+4) = 220, which names "blue".
        mx == c.red -> 60f * (((c.green - c.blue) / d) % 6f)
        mx == c.green -> 60f * (((c.blue - c.red) / d) + 2f)
        else -> 60f * (((c.red - c.green) / d) + 4f)
    }.let { if (it < 0f) it + 360f else it }
    val dark = mx < 0.45f
    val base = when {
        h < 15f || h >= 345f -> "red"
        h < 45f -> if (mx < 0.55f) "brown" else "orange"
        h < 70f -> "yellow"
        h < 170f -> "green"
        h < 195f -> "teal"
        h < 255f -> "blue"
        h < 290f -> "purple"
        else -> "pink"
    }
    // Brown only comes from a dim hue, so it never gets a "dark" prefix.
    return if (dark && base != "brown") "dark $base" else base
}

/** Material default typography set in the UI font with tuned weights and tracking. */
val AppTypography: Typography by lazy {
    val base = Typography()

    // A null weight or tracking keeps the Material default. The font family is always replaced
    // with uiFont.
    fun styled(
        source: TextStyle,
        weight: FontWeight? = null,
        tracking: Float? = null
    ): TextStyle = source.copy(
        fontWeight = weight ?: source.fontWeight,
        fontFamily = uiFont,
        letterSpacing = tracking?.sp ?: source.letterSpacing
    )

    Typography(
        displayLarge = styled(base.displayLarge, FontWeight.SemiBold, -0.5f),
        displayMedium = styled(base.displayMedium, FontWeight.SemiBold, -0.4f),
        displaySmall = styled(base.displaySmall, FontWeight.SemiBold, -0.3f),
        headlineLarge = styled(base.headlineLarge, FontWeight.SemiBold, -0.3f),
        headlineMedium = styled(base.headlineMedium, FontWeight.SemiBold, -0.2f),
        headlineSmall = styled(base.headlineSmall, FontWeight.SemiBold, -0.2f),
        titleLarge = styled(base.titleLarge, FontWeight.SemiBold, -0.1f),
        titleMedium = styled(base.titleMedium, FontWeight.SemiBold, 0f),
        titleSmall = styled(base.titleSmall, FontWeight.Medium, 0f),
        bodyLarge = styled(base.bodyLarge, tracking = 0f),
        bodyMedium = styled(base.bodyMedium, tracking = 0f),
        bodySmall = styled(base.bodySmall, tracking = 0.1f),
        labelLarge = styled(base.labelLarge, FontWeight.Medium, 0f),
        labelMedium = styled(base.labelMedium, FontWeight.Medium, 0.2f),
        labelSmall = styled(base.labelSmall, FontWeight.Medium, 0.2f)
    )
}
