/*
 * Shows a full-window walkthrough of four fixed pages, one at a time, with the index of the shown
 * page held in local state. Each page chooses the light or dark palette, loads its picture from
 * the app's assets on the IO dispatcher, and places its text column to the left, centre or right.
 * A bottom row holds Skip, one dot per page and a button that moves to the next page. Skip, or
 * that button on the last page, calls the view model's introDone, which is the only way this
 * screen ends.
 */
package com.tortabex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Palette for pages whose dark flag is false, so the first and third pages here.
 */
private val lightIntro = IntroColors(
    ground = Color(0xFFFAF6EF), text = Color(0xFF2B2620), soft = Color(0xFF6E665C), accent = Color(0xFF8C5A2B),
    onAccent = Color.White, card = Color(0xFFF0E8DA), dotOff = Color(0xFFD8CFC2),
)
/**
 * Palette for pages whose dark flag is true, so the second and fourth pages, which makes the
 * walkthrough alternate light and dark.
 */
private val darkIntro = IntroColors(
    ground = Color(0xFF1F1B17), text = Color(0xFFF3EDE4), soft = Color(0xFFB3A899), accent = Color(0xFFE0B27A),
    onAccent = Color(0xFF2B1E10), card = Color(0xFF2C2620), dotOff = Color(0xFF4A4238),
)

/** The walkthrough's pages, in order. */
private fun introPages() = listOf(
    IntroPage(
        tr("Welcome"), tr("A Bible to read and to write in"),
        tr("The Bible door shows a chapter as a page. Turn the chapters with the arrows, pick a book and chapter from the place in the bar, and open more tabs for other places."),
        tr("Your place is kept: the next start opens where you stopped."),
        "Thy word is a lamp unto my feet, and a light unto my path.", "Psalm 119:105",
        "intro/read.png", tr("A page of the Bible"), dark = false, focusX = 0f,
    ),
    IntroPage(
        tr("Write"), tr("Ink, highlights and notes"),
        tr("Write and draw on the page and in its margins with the pen, mark verses with the highlighter, and keep notes and bookmarks. Layers keep different kinds of notes apart."),
        null,
        "Write them upon the table of thine heart.", "Proverbs 3:3",
        "intro/write.png", tr("Handwriting beside the verses"), dark = true, focusX = 1f,
    ),
    IntroPage(
        tr("Study"), tr("Look deeper beside the text"),
        tr("The study shelf on the page's bar opens panes beside the chapter: commentary, word studies, the Bible A to Z and more. Search finds words and notes."),
        tr("Press the speaker on the page's bar to hear the chapter read aloud."),
        "Study to shew thyself approved unto God.", "2 Timothy 2:15",
        "intro/study.png", tr("A study pane beside the page"), dark = false, focusX = 0.5f,
    ),
    IntroPage(
        tr("Home"), tr("Everything else is on the Home door"),
        tr("Continue reading, see your reading stats and achievements, start a focus time, open the settings, and find help whenever you need it."),
        tr("Help explains every part, step by step."),
        "Search the scriptures.", "John 5:39",
        "intro/home.png", tr("The Home door"), dark = true, focusX = 0f,
    ),
)

/** The first-run walkthrough, over the whole window until it is finished or skipped. */
@Composable
internal fun IntroScreen(vm: StudyViewModel) {
    // Remembered so the page list is built once while this screen stays in the composition, not on
    // every recomposition.
    val pages = remember { introPages() }
    // Stays between 0 and pages.lastIndex: it only ever grows, and the Next button calls introDone
    // instead of incrementing on the last page.
    var at by remember { mutableIntStateOf(0) }
    val page = pages[at]
    val c = if (page.dark) darkIntro else lightIntro
    // Keyed on the picture path, so the load starts again whenever the page changes. The read runs
    // on Dispatchers.IO to keep asset decoding off the main thread. While the value is null, no
    // image is drawn.
    val picture by produceState<ImageBitmap?>(null, page.picture) {
        value = withContext(Dispatchers.IO) { loadBitmapFromAssets(vm.ctx, page.picture) }
    }
    Surface(Modifier.fillMaxSize(), color = c.ground) {
        Box(Modifier.fillMaxSize().padding(32.dp)) {
            // The horizontal bias is focusX * 2 - 1, which maps focusX 0, 0.5 and 1 to -1 (left),
            // 0 (centre) and 1 (right). A vertical bias of -0.3 sets the column a little above
            // centre. The 64 dp bottom padding keeps the column clear of the button row, and the
            // scroll lets long text fit on short windows.
            Column(
                Modifier.align(BiasAlignment(page.focusX * 2 - 1, -0.3f)).widthIn(max = 560.dp).padding(bottom = 64.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                picture?.let {
                    // Cropped to a 16:9 frame with rounded corners, so pictures of other shapes
                    // are trimmed, not letterboxed.
                    Image(it, page.alt, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
                }
                Text(page.label.uppercase(), color = c.accent, style = MaterialTheme.typography.labelLarge)
                Text(page.title, color = c.text, style = MaterialTheme.typography.headlineMedium)
                Text(page.body, color = c.soft, style = MaterialTheme.typography.bodyLarge)
                // Optional emphasised line in a card. The second page has none, so no card appears
                // there.
                page.strong?.let {
                    Surface(color = c.card, shape = RoundedCornerShape(12.dp)) {
                        Text(it, Modifier.padding(16.dp), color = c.text, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text("“${page.quote}”", color = c.text, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodyLarge)
                Text(page.ref, color = c.soft, style = MaterialTheme.typography.labelMedium)
            }
            // The two equal-weight spacers split the free width between them, so the dots sit
            // midway between Skip and the main button.
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = vm::introDone) { Text(tr("Skip"), color = c.soft) }
                Spacer(Modifier.weight(1f))
                // One dot per page. Only the current page's dot uses the accent colour.
                pages.indices.forEach { i ->
                    Box(Modifier.padding(4.dp).size(8.dp).clip(CircleShape).background(if (i == at) c.accent else c.dotOff))
                }
                Spacer(Modifier.weight(1f))
                // On pages 0 to 2 the button moves forward and reads Next. On the last page it
                // finishes the walkthrough and its label changes to match.
                Button(
                    onClick = { if (at < pages.lastIndex) at++ else vm.introDone() },
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
                ) { Text(if (at < pages.lastIndex) tr("Next") else tr("Start reading")) }
            }
        }
    }
}
