package com.tortabex.app.ui

import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.jvm.internal.Ref

private suspend fun AwaitPointerEventScope.readerGestureLoop(
    fling: Ref.ObjectRef<Job?>,
    ctl: ReaderController,
    readMode: () -> Boolean,
    stylusDraws: () -> Boolean,
    fingerDraw: () -> Boolean,
    onLongPress: () -> Unit,
    pointerScope: PointerInputScope,
    scope: CoroutineScope,
) {
    // Unconsumed isn't required, so the gesture starts even when a child has already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Any new touch stops a running fling; the job is stored in fling below.
    fling.element?.cancel()
    ctl.touched()
    if (down.type == PointerType.Stylus || down.type == PointerType.Eraser) ctl.vm.stylusUsed()
    // Margin grip: a finger (not a pen, and not right after pen use) that lands
    // on a margin grip resizes that margin.
    if (!isPen(down) && !ctl.recentlyPenned()) {
        val leftEdge = ctl.marginGripAt(down.position)
        if (leftEdge != null) {
            trackResize(down, leftEdge, ctl)
            return
        }
    }
    // A pen always inks outside read mode; in read mode only a stylus or
    // eraser does, and only with the stylusDraws toggle on.
    if (isPen(down) && (!readMode() ||
            (down.type == PointerType.Stylus || down.type == PointerType.Eraser) && stylusDraws())
    ) {
        trackPen(down, ctl)
        return
    }
    var pinched = false
    // Finger drawing outside read mode: the start of the touch decides
    // between a stroke, a dot, or a scroll.
    if (!readMode() && down.type == PointerType.Touch && fingerDraw()) {
        val seen = ArrayList<PointerInputChange>()
        // fingerStart collects the events it reads into seen, and trackPen is given them so the
        // stroke keeps its first movement.
        when (fingerStart(down, viewConfiguration.touchSlop, seen)) {
            FingerStart.DRAW -> {
                ctl.setFingerStroke(true)
                trackPen(down, ctl, seen)
                return
            }
            FingerStart.DOT -> {
                ctl.setFingerStroke(true)
                ctl.penStart(down.position, down.pressure, penToolOverride(down, ctl))
                ctl.penEnd()
                return
            }
            // Marking this as pinched turns off long-press and makes the gesture end with no tap
            // and no fling.
            FingerStart.SCROLL -> pinched = true
        }
    }
    if (ctl.recentlyPenned() && (!fingerDraw() || readMode())) {
        // Right after pen use a finger or palm touch is swallowed whole,
        // unless finger drawing is on outside read mode.
        consumeUntilUp()
        return
    }
    var reading = !pinched
    var pastSlop = 0f
    var lastEvent = down.uptimeMillis
    val tracker = VelocityTracker()
    tracker.addPosition(down.uptimeMillis, down.position)
    while (true) {
        // Until the finger pinches or moves past the touch slop, wait with the
        // long-press timeout for hold-to-select; otherwise just await.
        val change = if (reading && !pinched && pastSlop < viewConfiguration.touchSlop) {
            // The remaining long-press time, measured from event timestamps.
            val budget = (viewConfiguration.longPressTimeoutMillis -
                (lastEvent - down.uptimeMillis)).coerceAtLeast(1)
            withTimeoutOrNull(budget) { awaitPointerEvent() }
        } else awaitPointerEvent()
        if (change == null) {
            // Held still past the long-press timeout: try text selection,
            // otherwise keep tracking without the timeout.
            reading = false
            if (ctl.startTextSelect(down.position)) {
                onLongPress()
                trackTextSelect(down, ctl)
                return
            }
            // reading is now false, so later events are awaited with no timeout.
            continue
        }
        lastEvent = change.changes.first().uptimeMillis
        // A pen touching down mid-gesture takes over as a stroke.
        val penDown = change.changes.firstOrNull { it.pressed && !it.previousPressed && isPen(it) }
        if (penDown != null) { trackPen(penDown, ctl); return }
        if (change.changes.any { it.pressed }) {
            // Once a second finger is down, the whole gesture stays pinched, even after it lifts.
            if (change.changes.count { it.pressed } > 1) pinched = true
            // Velocity follows only the first pointer.
            change.changes.find { it.id == down.id }?.let {
                tracker.addPosition(it.uptimeMillis, it.position)
            }
            val zoom = change.calculateZoom()
            val pan = change.calculatePan()
            val centroid = change.calculateCentroid(useCurrent = true)
            // This adds up path length, not net displacement, so a back-and-forth wiggle still
            // passes the slop.
            pastSlop += pan.getDistance()
            // Pinch zooms and drags pan around the centroid.
            if (centroid.isSpecified && (zoom != 1f || pan != Offset.Zero)) {
                ctl.transform(centroid, pan, zoom)
            }
            change.changes.forEach { if (it.positionChanged()) it.consume() }
        } else break
    }
    if (pinched) return
    if (pastSlop < viewConfiguration.touchSlop) {
        // A real double-tap arrives within the system timeout and near the
        // first target.
        val second = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
            doubleTapSecond()
        }
        if (second != null && !isPen(second)) {
            val gap = (second.position - down.position).getDistance()
            if (gap < with(this) { 48.dp.toPx() }) {
                consumeUntilUp()
                ctl.toggleFit(second.position)
                return
            }
        }
        // A single tap fires only after the double-tap wait runs out or the second contact lands
        // 48 dp or more away.
        ctl.onTap(down.position)
        if (second != null && isPen(second)) {
            // The second contact was the pencil, not a finger tap.
            trackPen(second, ctl)
            return
        }
    } else {
        val velocity = tracker.calculateVelocity()
        // Only vertical speed above 300 px/s flings. Horizontal speed is ignored.
        if (abs(velocity.y) > 300f) {
            val decay = splineBasedDecay<Float>(pointerScope)
            fling.element = scope.launch { flingAnimation(velocity, decay, ctl) }
        }
    }
}

/**
 * The reading page's gestures, handed on to [ctl]. [readMode] is true while the page is read
 * rather than written on; [stylusDraws] lets a stylus write even then; [fingerDraw] lets a finger
 * write outside read mode.
 */
internal fun Modifier.readerGestures(
    ctl: ReaderController,
    readMode: () -> Boolean,
    stylusDraws: () -> Boolean,
    fingerDraw: () -> Boolean,
    onLongPress: () -> Unit,
): Modifier = pointerInput(ctl) {
    val fling = Ref.ObjectRef<Job?>()
    coroutineScope {
        val scope = this
        awaitEachGesture { readerGestureLoop(fling, ctl, readMode, stylusDraws, fingerDraw, onLongPress, this@pointerInput, scope) }
    }
}
