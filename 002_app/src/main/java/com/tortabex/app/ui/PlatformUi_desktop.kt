package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import com.tortabex.app.platform.DesktopDriveSignIn
import com.tortabex.app.platform.PickedFile
import java.awt.FileDialog
import java.awt.FilenameFilter
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Fonts the Bible text and the UI are set in, loaded from bundled resources.
val bibleFont: FontFamily = FontFamily(
    Font("font/gentium_book_plus_regular.ttf"),
    Font("font/gentium_book_plus_bold.ttf", FontWeight.Bold),
)

/**
 * Bold reuses the semibold file, so Bold and SemiBold look the same.
 */
val uiFont: FontFamily = FontFamily(
    Font("font/inter_regular.ttf"),
    Font("font/inter_medium.ttf", FontWeight.Medium),
    Font("font/inter_semibold.ttf", FontWeight.SemiBold),
    Font("font/inter_semibold.ttf", FontWeight.Bold),
)

// Blur works on desktop, so it stays on here.
val blurWorks: Boolean = true

// A desktop JVM has no camera to drive.
val imageSourcesHere: List<ImageSource> = listOf(ImageSource.FILES, ImageSource.CLIPBOARD)

// No system back on a computer — back is only the app's own buttons.
@Composable
fun SystemBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit

// The desktop window is resizable: answer with the size it is right now.
@Composable
fun smallestScreenWidthDp(): Int {
    val window = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current.density
    // Uses the smaller side in dp, rounded down; a 1600×900 px window at density 2 gives 450.
    return (minOf(window.width, window.height) / density).toInt()
}

// Desktop canvases can always draw layers.
fun canDrawLayers(canvas: Canvas): Boolean = true

private fun fileDialog(
    save: Boolean,
    name: String? = null,
    multiple: Boolean = false,
    extensions: List<String> = emptyList(),
): List<File> {
    // Casting null to Frame picks the Frame constructor, so the dialog has no owner window.
    val d = FileDialog(null as? Frame, if (save) "Save" else "Open",
        if (save) FileDialog.SAVE else FileDialog.LOAD)
    d.isMultipleMode = multiple
    if (name != null) d.file = name
    // Names are lowercased before matching, so "PHOTO.JPG" passes the ".jpg" filter.
    if (extensions.isNotEmpty()) d.filenameFilter = FilenameFilter { _, fileName ->
        extensions.any { fileName.lowercase().endsWith(it) }
    }
    d.isVisible = true // blocks until the user picks or cancels
    // Cancelling leaves no files, so this returns an empty list.
    return d.files.toList()
}

private fun extensionsFor(mimeTypes: List<String>): List<String> =
    mimeTypes.flatMap { mime ->
        when {
            mime.startsWith("image/") -> listOf(".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp")
            mime == "application/zip" -> listOf(".zip")
            else -> emptyList()
        }
    }.takeIf { types -> mimeTypes.none { it == "*/*" || it == "application/octet-stream" } }.orEmpty()

/**
 * A cancelled pick reaches onPicked as an empty list, not null.
 */
@Composable
fun rememberOpenFiles(multiple: Boolean = false, onPicked: (List<PickedFile>) -> Unit): (List<String>) -> Unit =
    remember(onPicked, multiple) {
        { types -> onPicked(fileDialog(save = false, multiple = multiple, extensions = extensionsFor(types)).map { PickedFile(it.absolutePath) }) }
    }

@Composable
fun rememberSaveFile(mime: String, onPicked: (PickedFile?) -> Unit): (String) -> Unit =
    remember(onPicked) {
        { name -> onPicked(fileDialog(save = true, name = name).firstOrNull()?.let { PickedFile(it.absolutePath) }) }
    }

@Composable
fun rememberPickImage(onPicked: (PickedFile?) -> Unit): () -> Unit =
    remember(onPicked) {
        { onPicked(fileDialog(save = false, extensions = extensionsFor(listOf("image/*"))).firstOrNull()?.let { PickedFile(it.absolutePath) }) }
    }

// No camera on a desktop; taking a photo always throws.
@Composable
fun rememberTakePhoto(onTaken: (Boolean) -> Unit): (PickedFile) -> Unit =
    remember {
        { throw UnsupportedOperationException("No camera on this computer") }
    }

/**
 * A new chooser each time; cancelling reports null.
 */
@Composable
fun rememberPickFolder(onPicked: (PickedFile?) -> Unit): () -> Unit =
    remember(onPicked) {
        {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                dialogTitle = "Folder for automatic backups"
            }
            onPicked(
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                    PickedFile(chooser.selectedFile.absolutePath)
                else null
            )
        }
    }

/**
 * On desktop, sharing copies the text to the system clipboard.
 */
@Composable
fun rememberShareText(): (String) -> Unit =
    remember {
        { text -> Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

@Composable
fun rememberDriveSignIn(onResult: (Any?) -> Unit): (Any) -> Unit {
    val scope = rememberCoroutineScope()
    return remember(scope, onResult) {
        { request ->
            scope.launch {
                // A token, or null when sign-in failed or the request isn't a desktop one.
                val token = withContext(Dispatchers.IO) {
                    // Any exception here becomes a null token; the work stays off the UI thread.
                    runCatching { (request as? DesktopDriveSignIn)?.signInInBrowser() }.getOrNull()
                }
                onResult(token)
            }
        }
    }
}
