package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortabex.app.data.BibleMap
import com.tortabex.app.data.BibleMaps
import com.tortabex.app.data.InTextMap
import com.tortabex.app.data.MapPlace
import com.tortabex.app.data.PlaceShape
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt

/** The x of longitude [lon] on a map centred on [cLon], [kx] pixels to a degree of longitude. */
internal fun DrawScope.mapX(cLon: Float, kx: Float, lon: Float): Float = size.width / 2 + (lon - cLon) * kx

/** The y of latitude [lat] on a map centred on [cLat], [k] pixels to a degree of latitude; north is up. */
internal fun DrawScope.mapY(cLat: Float, k: Float, lat: Float): Float = size.height / 2 - (lat - cLat) * k

/** Whether the line or place called [label] is drawn in full: everything is when the map has no focus. */
internal fun inFocus(focused: Boolean, focus: Set<String>, label: String): Boolean = !focused || label in focus

/** A name drawn on a map (a place, or a region at its middle) and the box it takes, for taps. */
internal class MapLabel(val place: MapPlace, val box: Rect)

private val SEA = Color(0xFFB9D3E6)
private val LAND = Color(0xFFEDE3C8)
private val SHORE = Color(0xFFA99B78)
private val RIVER = Color(0xFF6F9CC4)
private val INK = Color(0xFF3B3226)
private val CHOSEN = Color(0xFFD84315)

/** A colour written `#RRGGBB`; the ink colour when it can't be read. */
private fun mapColor(hex: String): Color =
    hex.removePrefix("#").toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: INK

/**
 * Draws [map] framed on [view] (south, west, north, east; the map's own frame when null), the frame fitted into
 * the canvas with longitudes narrowed by the cosine of the middle latitude: the sea, then [art] over the map's
 * frame or else the lands, lakes and rivers of [lands] (lon, lat pairs), the regions, the outlines in [shapes]
 * (lon, lat pairs; [PlaceShape.line] ones as lines), the routes, and the places with their names.
 * When [focus] names anything, what it names is drawn strongly and the rest faded. [chosen] is a place name
 * drawn marked. Returns the names drawn and where they stand; a name that would cover another is left out.
 */
internal fun DrawScope.drawBibleMap(
    map: BibleMap, view: List<Float>?, focus: Set<String>, lands: LandsMap?, measurer: TextMeasurer,
    shapes: List<PlaceShape> = emptyList(), chosen: String? = null, art: ImageBitmap? = null,
): List<MapLabel> {
    val (s, w, n, e) = view ?: listOf(map.south, map.west, map.north, map.east)
    val cLat = (s + n) / 2
    val cLon = (w + e) / 2
    val shrink = cos(cLat * PI / 180).toFloat()
    val k = min(size.height / (n - s), size.width / ((e - w) * shrink))
    val x = LonToX(this, cLon, k * shrink)
    val y = LatToY(this, cLat, k)
    val focused = focus.isNotEmpty()
    fun at(p: MapPlace) = Offset(x(p.lon), y(p.lat))
    fun path(points: List<Offset>, close: Boolean) = Path().apply {
        points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
        if (close) close()
    }
    fun lonLat(c: FloatArray) = (0 until c.size / 2).map { Offset(x(c[2 * it]), y(c[2 * it + 1])) }

    drawRect(SEA)
    if (art != null) {
        val tl = Offset(x(map.west), y(map.north))
        drawImage(art, dstOffset = IntOffset(tl.x.roundToInt(), tl.y.roundToInt()),
            dstSize = IntSize((x(map.east) - tl.x).roundToInt(), (y(map.south) - tl.y).roundToInt()))
    } else if (lands != null) {
        lands.land.forEach { val p = path(lonLat(it), true); drawPath(p, LAND); drawPath(p, SHORE, style = Stroke(1.dp.toPx())) }
        lands.lakes.forEach { val p = path(lonLat(it), true); drawPath(p, SEA); drawPath(p, SHORE, style = Stroke(1.dp.toPx())) }
        lands.rivers.forEach { drawPath(path(lonLat(it), false), RIVER, style = Stroke(1.5.dp.toPx())) }
    }
    for (r in map.regions) {
        val strong = inFocus(focused, focus, r.label)
        val p = path(r.points.map(::at), true)
        drawPath(p, mapColor(r.color).copy(alpha = if (strong) 0.3f else 0.1f))
        drawPath(p, mapColor(r.color).copy(alpha = if (strong) 0.8f else 0.3f), style = Stroke(1.dp.toPx()))
    }
    for (shape in shapes) for (part in shape.parts) {
        val p = path(lonLat(part), !shape.line)
        if (shape.line) drawPath(p, CHOSEN, style = Stroke(3.dp.toPx()))
        else { drawPath(p, CHOSEN.copy(alpha = 0.25f)); drawPath(p, CHOSEN, style = Stroke(1.5.dp.toPx())) }
    }
    // Focused routes come first in this order, so they are drawn last, over the others.
    val routes = map.routes.sortedWith(MapLineFocusComparator(focused, focus))
    for (r in routes.asReversed()) {
        val strong = inFocus(focused, focus, r.label)
        drawPath(path(r.points.map(::at), false), mapColor(r.color).copy(alpha = if (strong) 1f else 0.35f),
            style = Stroke(if (strong) 3.dp.toPx() else 1.5.dp.toPx()))
    }

    val taken = ArrayList<Rect>()
    val out = ArrayList<MapLabel>()
    fun label(text: String, anchor: Offset, style: TextStyle, beside: Boolean, place: MapPlace?, must: Boolean): Boolean {
        val t = measurer.measure(text, style)
        val gap = 5.dp.toPx()
        val w0 = t.size.width.toFloat()
        val h0 = t.size.height.toFloat()
        val tries = if (beside) listOf(Offset(anchor.x + gap, anchor.y - h0 / 2), Offset(anchor.x - gap - w0, anchor.y - h0 / 2))
        else listOf(Offset(anchor.x - w0 / 2, anchor.y - h0 / 2))
        val spot = tries.map { Rect(it, Size(w0, h0)) }.firstOrNull { r -> taken.none { it.overlaps(r) } }
            ?: if (must) Rect(tries.first(), Size(w0, h0)) else return false
        taken += spot
        drawText(t, topLeft = spot.topLeft)
        if (place != null) out += MapLabel(place, spot)
        return true
    }
    val regionStyle = TextStyle(fontSize = 12.sp, fontStyle = FontStyle.Italic, letterSpacing = 1.sp, fontFamily = uiFont)
    for (r in map.regions.sortedWith(MapLineFocusComparator(focused, focus))) {
        val strong = inFocus(focused, focus, r.label)
        val mid = MapPlace(r.label, r.points.map { it.lat }.average().toFloat(), r.points.map { it.lon }.average().toFloat())
        label(r.label, at(mid), regionStyle.copy(color = mapColor(r.color).copy(alpha = if (strong) 1f else 0.5f)), false, mid, false)
    }
    // A focused route is named at its middle, else a third or two thirds of the way along, where there is room.
    for (r in routes) {
        if (!focused || !inFocus(focused, focus, r.label)) continue
        listOf(2, 3, 1).map { r.points.getOrNull(r.points.size * it / 4) }.filterNotNull()
            .firstOrNull { label(r.label, at(it), regionStyle.copy(color = mapColor(r.color)), true, null, false) }
    }
    val routePlaces = map.routes.filter { inFocus(focused, focus, it.label) }
        .flatMap { l -> l.points.map { it.name } }.filter { it.isNotEmpty() }.toSet()
    val placeStyle = TextStyle(fontSize = 13.sp, fontFamily = uiFont)
    for (p in map.places.sortedWith(MapPlaceFocusComparator(focused, focus, routePlaces))) {
        val dim = focused && p.name !in focus && p.name !in routePlaces
        val ink = if (p.name == chosen) CHOSEN else INK.copy(alpha = if (dim) 0.45f else 1f)
        val dot = at(p)
        drawCircle(Color.White.copy(alpha = ink.alpha), 4.5.dp.toPx(), dot)
        drawCircle(ink, 3.dp.toPx(), dot)
        val bold = p.name == chosen || (focused && p.name in focus)
        label(p.name, dot, placeStyle.copy(color = ink, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal),
            true, p, bold)
    }
    return out
}

/**
 * A map in the text drawn as a picture 1100 pixels wide, its height from [BibleMaps.aspect]: the map framed on
 * the locator's view with its places in focus, over the map's [art] when there is some.
 */
internal fun renderMapPicture(m: BibleMap, t: InTextMap, lands: LandsMap, fonts: FontFamily.Resolver, art: ImageBitmap?): ImageBitmap {
    val w = 1100
    val h = (w / BibleMaps.aspect(m, t)).roundToInt()
    val bitmap = ImageBitmap(w, h)
    // Twice the screen's scale, so names and lines read as they do in the pane when the picture is shown at half size.
    val density = Density(2f)
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), Size(w.toFloat(), h.toFloat())) {
        drawBibleMap(m, t.view, t.focus, lands, TextMeasurer(fonts, density, LayoutDirection.Ltr), art = art)
    }
    return bitmap
}
