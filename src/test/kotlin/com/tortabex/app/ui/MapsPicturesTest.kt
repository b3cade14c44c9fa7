/*
 * Checks the map drawing math and the map, family tree and picture views. The first test draws the
 * john map onto a 400×400 bitmap and recomputes where Jerusalem's label must fall from its
 * latitude and longitude. The second test composes StudyApp at Genesis 2 with the maps pane open,
 * then drives the family tree and picture overlays by setting vm.familyTree and vm.pictureView.
 */
package com.tortabex.app.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.tortabex.app.data.BibleMaps
import com.tortabex.app.data.Genealogy
import com.tortabex.app.data.Illustrations
import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.DesktopHost
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.cos
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MapsPicturesTest {
    private val home = Files.createTempDirectory("home").toOkioPath()
    private fun newVm() = StudyViewModel(DesktopHost(DesktopAppContext(home)))

    @Test
    fun aPlaceStandsWhereItsLatitudeAndLongitudeProjectIt() {
        val vm = newVm()
        val map = BibleMaps.byId(vm.ctx, "john")!!
        val fonts = createFontFamilyResolver()
        val density = Density(1f)
        var labels = emptyList<MapLabel>()
        // drawBibleMap returns the labels it placed, and they are captured out of the draw block.
        CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(ImageBitmap(400, 400)), Size(400f, 400f)) {
            labels = drawBibleMap(map, null, emptySet(), LandsMap.load(vm.ctx), TextMeasurer(fonts, density, LayoutDirection.Ltr))
        }
        // The frame is 2.3° of latitude high and fits the 400 px height; a degree of longitude is narrowed by cos 32.15°.
        val k = 400f / (33.3f - 31.0f)
        val x = 200f + (35.23f - 35.25f) * k * cos(32.15 * PI / 180).toFloat()
        // Screen y grows downward, so Jerusalem, 0.37° south of the centre, sits about 64 px below
        // it.
        val y = 200f - (31.78f - 32.15f) * k
        val jerusalem = labels.single { it.place.name == "Jerusalem" }.box
        // The label box starts 5 px right of the projected point and is centred vertically on it.
        assertEquals(x + 5f, jerusalem.left, 0.1f)
        assertEquals(y, jerusalem.center.y, 0.1f)
        val (m, t) = BibleMaps.inChapter(vm.ctx, 43, 3).single()
        // The rendered picture's height equals 1100 divided by the map's aspect, within a pixel.
        assertEquals(1100 / BibleMaps.aspect(m, t), renderMapPicture(m, t, LandsMap.load(vm.ctx), fonts, null).height.toFloat(), 1f)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun mapsPaneFamilyTreeAndPictureOpen() = runComposeUiTest {
        val vm = newVm()
        vm.introDone()
        // Moves panel 0 to book 1, chapter 2, verse 1, where the rivers of Eden map appears.
        vm.goTo(0, 1, 2, 1)
        vm.tabs[0].studies.add(PaneKind.MAPS)
        setContent { StudyApp(vm) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("The rivers of Eden").fetchSemanticsNodes().isNotEmpty() }
        // Tapping a verse in the maps pane offers a link to read it.
        onNodeWithText("Verse 14").performClick()
        onNodeWithText("Read 2:14").assertExists()

        // Setting familyTree opens Adam's tree, and tapping Seth moves the tree to Seth's family.
        vm.familyTree = Genealogy.get(vm.ctx).people.first { it.title == "Adam" }
        waitUntil { vm.familyTree != null }
        onNodeWithText("Family of Adam").assertExists()
        onNodeWithText("Seth").performClick()
        onNodeWithText("Family of Seth").assertExists()
        vm.familyTree = null

        // The single illustration for John 1. The test waits until its bitmap is loaded into
        // vm.bitmaps.
        vm.pictureView = Illustrations.inChapter(vm.ctx, 43, 1).single()
        waitUntil(timeoutMillis = 5_000) { vm.bitmaps.containsKey("illustrations/43-1-29.webp") }
        onNodeWithText("Behold the Lamb of God, which taketh away the sin of the world.").assertExists()
        // Reading the linked verse moves panel 0 to John 1 and closes the picture.
        onNodeWithText("Read 1:36").performClick()
        assertEquals(43 to 1, vm.panels[0].book to vm.panels[0].chapter)
        assertNull(vm.pictureView)
    }
}
