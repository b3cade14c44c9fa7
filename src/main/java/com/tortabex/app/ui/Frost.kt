package com.tortabex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The backdrop that floating panes register with; StudyApp provides it. */
val LocalBackdrop = staticCompositionLocalOf<Backdrop?> { null }

/** Where a point of this layout stands on the screen; null while it is not attached. */
internal fun LayoutCoordinates.onScreen(p: Offset): Offset? = if (isAttached) localToScreen(p) else null

/**
 * Draws the content, then a blurred copy of it under each pane registered in [backdrop],
 * so floating panes look like frosted glass over the page.
 */
fun Modifier.frostUnderPanes(backdrop: Backdrop): Modifier = composed {
    val page = rememberGraphicsLayer()
    val frost = rememberGraphicsLayer()
    val here = remember { arrayOfNulls<LayoutCoordinates>(1) }
    onGloballyPositioned { here[0] = it }.drawWithContent {
        val panes = backdrop.panes.toList()
        if (panes.isEmpty() || !blurWorks || !canDrawLayers(drawContext.canvas)) {
            drawContent()
            return@drawWithContent
        }
        page.record { this@drawWithContent.drawContent() }
        drawLayer(page)
        frost.renderEffect = BlurEffect(28f, 28f, TileMode.Clamp)
        frost.record { drawLayer(page) }
        val origin = here[0]?.onScreen(Offset.Zero) ?: return@drawWithContent
        for (p in panes) {
            val r = p.rect.translate(-origin)
            val shape = Path().apply { addRoundRect(RoundRect(r, CornerRadius(p.corner))) }
            clipPath(shape) { drawLayer(frost) }
        }
    }
}

/** Marks a floating pane whose corners round by [corner], so the page frosts under it. */
fun Modifier.frosted(corner: Dp): Modifier = composed {
    val backdrop = LocalBackdrop.current
    val px = with(LocalDensity.current) { corner.toPx() }
    if (backdrop == null || !blurWorks) this else pane(backdrop, px)
}

/** A pane's fill: see-through over frost, the plain colour where there is none. */
fun glassFill(color: Color): Color = if (blurWorks) color.copy(alpha = 0.78f) else color

/** The thin light rim of a glass pane; none without frost. */
fun glassEdge(): BorderStroke? = if (blurWorks) BorderStroke(1.dp, Color.White.copy(alpha = 0.28f)) else null

/** A pane's shadow: full under glass, half under an opaque pane that stands out by itself. */
fun Dp.paneShadow(): Dp = if (blurWorks) this else this / 2

/** Grows a pane in from slightly smaller and transparent when it first shows. */
fun Modifier.popIn(): Modifier = composed {
    val grow = remember { Animatable(0.92f) }
    LaunchedEffect(Unit) { grow.animateTo(1f) }
    graphicsLayer {
        scaleX = grow.value
        scaleY = grow.value
        alpha = (grow.value - 0.92f) / 0.08f
    }
}
