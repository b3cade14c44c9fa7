package com.tortabex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.tortabex.app.data.Passage
import com.tortabex.app.model.VerseId

/** The colours of a passage card in the app's scheme. */
@Composable
internal fun cardColors(): CardColors {
    val c = MaterialTheme.colorScheme
    return CardColors(fill = c.surfaceContainerHigh, edge = c.outlineVariant, label = c.primary, ink = c.onSurface, link = c.tertiary)
}

/**
 * A card over the screen with [passage] in [version]; nothing while the passage is null. Tapping
 * one of its verses goes there in the panel being read (then [onOpened]); tapping beside it
 * closes it.
 */
@Composable
fun PassagePopupHost(vm: StudyViewModel, passage: Passage?, version: String, onDismiss: () -> Unit) =
    PassagePopupHost(vm, passage, version, Offset.Unspecified, onDismiss, {})

@Composable
internal fun PassagePopupHost(
    vm: StudyViewModel, passage: Passage?, version: String, anchor: Offset, onDismiss: () -> Unit, onOpened: () -> Unit,
) {
    val p = passage ?: return
    val colors = cardColors()
    val card by produceState<CardText?>(null, p, version) { value = background { vm.passageCard(CardSpec(p, version), colors) } }
    val place = remember(anchor) { if (anchor.isSpecified) AtAnchor(anchor) else WindowCentre }
    // Glass only over the window's page, where the frost is drawn; plain inside a dialog.
    val glass = LocalBackdrop.current != null
    Popup(popupPositionProvider = place, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(
            Modifier.padding(12.dp).widthIn(max = 420.dp).heightIn(max = 480.dp).popIn().frosted(16.dp).testTag("passageCard"),
            RoundedCornerShape(16.dp), if (glass) glassFill(colors.fill) else colors.fill, colors.ink, 0.dp, 14.dp.paneShadow(),
            glassEdge().takeIf { glass } ?: BorderStroke(1.dp, colors.edge),
        ) {
            val t = card
            if (t == null) Text(tr("Loading…"), Modifier.padding(16.dp))
            else {
                var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
                Text(
                    t.text,
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp).pointerInput(t) {
                        detectTapGestures { at ->
                            val v = layout?.let { t.verseAt(it.getOffsetForPosition(at)) } ?: return@detectTapGestures
                            vm.goTo(vm.activePanel, VerseId.book(v.id), VerseId.chapter(v.id), VerseId.verse(v.id))
                            vm.openDoor(Door.BIBLE)
                            onDismiss()
                            onOpened()
                        }
                    },
                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = bibleFont),
                    onTextLayout = { layout = it },
                )
            }
        }
    }
}

/** Places a card just below a point on the screen (above it when there is no room), kept inside the window. */
private class AtAnchor(private val at: Offset) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val below = at.y.toInt() + 12
        val y = if (below + popupContentSize.height <= windowSize.height) below else at.y.toInt() - 12 - popupContentSize.height
        return IntOffset(
            (at.x.toInt() - popupContentSize.width / 2).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
