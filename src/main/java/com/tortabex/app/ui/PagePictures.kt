package com.tortabex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.tortabex.app.model.Edit
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.Region

/** Brings a picture in from the source chosen; the root screen, which holds the file pickers, provides it. */
internal val LocalImageSource = staticCompositionLocalOf<(ImageSource) -> Unit> { {} }

/** The writing tray's picture button: a menu of the places a picture can come from here. */
@Composable
internal fun PictureButton() {
    var open by remember { mutableStateOf(false) }
    val bring = LocalImageSource.current
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.testTag("picture")) { Icon(Icons.Filled.AddPhotoAlternate, tr("Add a picture")) }
        DropdownMenu(open, { open = false }) {
            imageSourcesHere.forEach { s ->
                DropdownMenuItem({ Text(tr(s.label)) }, {
                    open = false
                    bring(s)
                })
            }
        }
    }
}

/** Puts the picture brought in for the page being read on it, once the page of [ctl] is the one being read. */
@Composable
internal fun InsertedPictureEffect(vm: StudyViewModel, ctl: ReaderController) {
    LaunchedEffect(vm.insertedPicture, ctl.map) {
        val (id, file, ratio) = vm.insertedPicture ?: return@LaunchedEffect
        if (ctl.index != vm.activePanel || ctl.map == null) return@LaunchedEffect
        vm.insertedPicture = null
        ctl.placePicture(id, file, ratio)
    }
}

/**
 * Puts picture [file] ([ratio] its height/width) on the page at the top of what shows: in the
 * right margin when it is open, else over the text; on the active layer, as one undo step.
 */
internal fun ReaderController.placePicture(id: Long, file: String, ratio: Float): MarginImage? {
    val l = map?.l ?: return null
    val layer = vm.activeLayer()
    if (layer == null || layer.locked) {
        layer?.let { vm.message = tr("Layer “{0}” is locked.", it.name) }
        return null
    }
    val right = marginRight() >= ReaderController.MIN_ITEM
    val width = if (right) (marginRight() - 24f).coerceAtLeast(ReaderController.MIN_ITEM) else Page.TEXT_W / 2
    val y = ((scroll.value / scale) / l.unit + 24f).coerceAtMost((l.height / l.unit - width * ratio).coerceAtLeast(0f))
    val m = MarginImage(id, layer.id, l.book, l.chapter, if (right) Region.RIGHT else Region.TEXT,
        if (right) 12f else Page.COL_PAD, y, width, width * ratio, file)
    if (!layer.visible) vm.setLayerVisible(layer.id, true)
    vm.addItem(m)
    vm.record(Edit(added = listOf(m), removed = emptyList()))
    return m
}
