package com.tortabex.app.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's type scale on the legible UI font, with deliberate display
 *  weight and tracking. */
val AppTypography: Typography by lazy {
    // Material defaults keep their sizes and line heights; only font, weight and tracking change.
    val d = Typography()
    // Unset weight or tracking keeps the base style's value.
    fun TextStyle.ui(weight: FontWeight? = null, tracking: Float? = null) =
        copy(fontFamily = uiFont, fontWeight = weight ?: fontWeight, letterSpacing = tracking?.sp ?: letterSpacing)
    Typography(
        displayLarge = d.displayLarge.ui(FontWeight.SemiBold, -0.5f),
        displayMedium = d.displayMedium.ui(FontWeight.SemiBold, -0.4f),
        displaySmall = d.displaySmall.ui(FontWeight.SemiBold, -0.3f),
        headlineLarge = d.headlineLarge.ui(FontWeight.SemiBold, -0.3f),
        headlineMedium = d.headlineMedium.ui(FontWeight.SemiBold, -0.2f),
        headlineSmall = d.headlineSmall.ui(FontWeight.SemiBold, -0.2f),
        titleLarge = d.titleLarge.ui(FontWeight.SemiBold, -0.1f),
        titleMedium = d.titleMedium.ui(FontWeight.SemiBold, 0f),
        titleSmall = d.titleSmall.ui(FontWeight.Medium, 0f),
        bodyLarge = d.bodyLarge.ui(tracking = 0f),
        bodyMedium = d.bodyMedium.ui(tracking = 0f),
        bodySmall = d.bodySmall.ui(tracking = 0.1f),
        labelLarge = d.labelLarge.ui(FontWeight.Medium, 0f),
        labelMedium = d.labelMedium.ui(FontWeight.Medium, 0.2f),
        labelSmall = d.labelSmall.ui(FontWeight.Medium, 0.2f)
    )
}

/** Rough color name for an ARGB swatch, localized via [tr]. */
fun colorName(argb: Int): String {
    val c = Color(argb)
    val max = maxOf(c.red, c.green, c.blue)
    val min = minOf(c.red, c.green, c.blue)
    val d = max - min
    // Low chroma is named by brightness alone. This also keeps d away from zero before the hue
    // divisions.
    if (d < 0.12f) return when {
        max > 0.9f -> tr("white")
        max < 0.2f -> tr("black")
        else -> tr("grey")
    }
    // When channels tie for max, red is checked first, then green.
    // This is the HSV hue in degrees. For 0xFF3366CC, r=0.2, g=0.4 and b=0.8, so h =
    // 60*((0.2-0.4)/0.6+4) = 220, which names "blue".
    var hue = when (max) {
        // This can come out negative. For red 1, green 0, blue 0.5: d = 1, giving 60 × −0.5 = −30,
        // then 330 after the wrap, which is pink.
        c.red -> 60f * (((c.green - c.blue) / d) % 6f)
        c.green -> 60f * (((c.blue - c.red) / d) + 2f)
        else -> 60f * (((c.red - c.green) / d) + 4f)
    }
    if (hue < 0f) hue += 360f
    val base = when {
        hue < 15 || hue >= 345 -> tr("red")
        // A dim orange hue reads as brown.
        hue < 45 -> if (max < 0.55f) tr("brown") else tr("orange")
        hue < 70 -> tr("yellow")
        hue < 170 -> tr("green")
        hue < 195 -> tr("teal")
        hue < 255 -> tr("blue")
        hue < 290 -> tr("purple")
        else -> tr("pink")
    }
    // Colors with max below 0.45 are named through the "dark {0}" template, e.g. "dark blue".
    return if (max < 0.45f && base != tr("brown")) tr("dark {0}", base) else base
}
