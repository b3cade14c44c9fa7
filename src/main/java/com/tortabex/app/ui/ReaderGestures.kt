package com.tortabex.app.ui

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Velocity
import com.tortabex.app.model.Tool
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

/** Whether [change] comes from something that writes: a stylus, its eraser end, or (on a desktop) the mouse. */
internal fun isPen(change: PointerInputChange): Boolean =
    change.type == PointerType.Stylus || change.type == PointerType.Eraser || change.type == PointerType.Mouse

/**
 * The tool a pen's own buttons choose over the tray's: the eraser end erases; the side button
 * (a stylus' barrel button, the mouse's right button) does what it is set to do.
 */
internal fun AwaitPointerEventScope.penToolOverride(down: PointerInputChange, ctl: ReaderController): Tool? {
    if (down.type == PointerType.Eraser) return Tool.ERASER
    val side = currentEvent.buttons.isSecondaryPressed
    if (down.type == PointerType.Stylus) StylusState.sideButtonHeld = side
    return if (side && (down.type == PointerType.Stylus || down.type == PointerType.Mouse)) ctl.vm.sideButton.tool else null
}

/** Follows a pen from [down] until it lifts; [seen] are moves already read while deciding what the touch was. */
internal suspend fun AwaitPointerEventScope.trackPen(
    down: PointerInputChange,
    ctl: ReaderController,
    seen: List<PointerInputChange> = emptyList(),
) {
    // The mouse writes only while the writing tray is open.
    if (down.type == PointerType.Mouse && !ctl.vm.writing) {
        consumeUntilUp()
        return
    }
    ctl.penStart(down.position, down.pressure, penToolOverride(down, ctl))
    down.consume()
    try {
        for (c in seen) if (c.id == down.id && c.pressed) ctl.penMove(c.position, c.pressure, c.uptimeMillis)
        follow(down) { c -> ctl.penMove(c.position, c.pressure, c.uptimeMillis) }
    } catch (e: CancellationException) {
        ctl.penCancel()
        throw e
    }
    ctl.penEnd()
}

/**
 * How a bare finger that draws starts: moving past [slop] draws, lifting first leaves a dot, and
 * a second finger landing first scrolls. The events read are added to [seen].
 */
internal suspend fun AwaitPointerEventScope.fingerStart(
    down: PointerInputChange,
    slop: Float,
    seen: MutableList<PointerInputChange>,
): FingerStart {
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } > 1) return FingerStart.SCROLL
        val c = event.changes.firstOrNull { it.id == down.id } ?: return FingerStart.DOT
        seen += c
        if (!c.pressed) return FingerStart.DOT
        if ((c.position - down.position).getDistance() > slop) return FingerStart.DRAW
    }
}

/** Swallows every event until all pointers have lifted. */
internal suspend fun AwaitPointerEventScope.consumeUntilUp() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
        if (event.changes.none { it.pressed }) return
    }
}

/** The margin grip held by [down] resizes its margin until it lets go. */
internal suspend fun AwaitPointerEventScope.trackResize(down: PointerInputChange, leftEdge: Boolean, ctl: ReaderController) {
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val c = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!c.pressed) break
        val dx = c.position.x - c.previousPosition.x
        if (dx != 0f) ctl.resizeMargin(leftEdge, dx)
        event.changes.forEach { it.consume() }
    }
    ctl.endResize()
}

/** The press that began a text selection drags its end until it lifts. */
internal suspend fun AwaitPointerEventScope.trackTextSelect(down: PointerInputChange, ctl: ReaderController) {
    follow(down) { c -> ctl.extendTextSelect(c.position) }
    ctl.endTextSelect()
}

/** Follows the pointer of [down] until it lifts, handing each move to [moved] and taking every event. */
private suspend fun AwaitPointerEventScope.follow(down: PointerInputChange, moved: (PointerInputChange) -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        val c = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!c.pressed) {
            c.consume()
            break
        }
        if (c.positionChanged()) moved(c)
        event.changes.forEach { it.consume() }
    }
}

/** The next pointer to touch down (a second tap), once it does. */
internal suspend fun AwaitPointerEventScope.doubleTapSecond(): PointerInputChange? {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.firstOrNull { it.changedToDown() }?.let { return it }
    }
}

/** The page keeps scrolling after a flick at [velocity], slowing down, until it stops or meets an end. */
internal suspend fun flingAnimation(velocity: Velocity, decay: DecayAnimationSpec<Float>, ctl: ReaderController) {
    ctl.scroll.scroll {
        var last = 0f
        AnimationState(0f, -velocity.y).animateDecay(decay) {
            val delta = value - last
            last = value
            val used = scrollBy(delta)
            if (abs(delta - used) > 0.5f) cancelAnimation()
        }
    }
}
