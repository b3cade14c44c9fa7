/*
 * Desktop JVM versions of the platform hooks the shared UI calls: image sources, text sharing,
 * screen width, file and folder pickers, Drive sign-in and fonts. Each remember function returns a
 * callback that the UI invokes later. When invoked, the callback opens a modal dialog and hands
 * the result to the given handler. The file pickers share one AWT FileDialog helper, which turns
 * MIME types into file-extension filters. Drive sign-in runs on the IO dispatcher in a coroutine
 * scope tied to the composition, then reports a token or null.
 */
package com.tortabex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import com.tortabex.app.platform.PickedFile
import java.awt.FileDialog
import java.awt.Frame
import java.io.FilenameFilter
import com.tortabex.app.platform.DesktopDriveSignIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A desktop JVM has no camera to drive.
internal val imageSourcesHere = listOf(ImageSource.FILES, ImageSource.CLIPBOARD)
// Blur works on desktop, so it stays on here.
val blurWorks = true
// Desktop canvases can always draw layers.
fun canDrawLayers(canvas: Canvas): Boolean = true

// No system back on a computer — back is only the app's own buttons.
@Composable
fun SystemBackHandler(enabled: Boolean, onBack: () -> Unit) {}

/**
 * Sharing here means copying the text to the system clipboard. The null owner means nothing is
 * notified when another program replaces the clipboard contents.
 */
@Composable
fun rememberShareText(): (String) -> Unit = remember {
    { text: String ->
        java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(text), null)
    }
}

// The desktop window is resizable: answer with the size it is right now.
@Composable
fun smallestScreenWidthDp(): Int {
    val size = androidx.compose.ui.platform.LocalWindowInfo.current.containerSize
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    // Takes the shorter window side in pixels and converts it to dp. For example, 1600x900 px at
    // density 2.0 gives 900 / 2.0 = 450 dp, and toInt truncates any fraction.
    return (kotlin.math.min(size.width, size.height) / density).toInt()
}

// ---- Files --------------------------------------------------------------

private fun fileDialog(
    save: Boolean,
    name: String? = null,
    multiple: Boolean = false,
    extensions: List<String> = emptyList()
): List<java.io.File> {
    // A null owner frame leaves the dialog unattached to any app window.
    val d = FileDialog(null as Frame?, if (save) tr("Save") else tr("Open"), if (save) FileDialog.SAVE else FileDialog.LOAD)
    d.isMultipleMode = multiple
    if (name != null) d.file = name
    if (extensions.isNotEmpty()) {
        // Names are lowercased before matching, so "PHOTO.JPG" passes the ".jpg" filter.
        d.filenameFilter = FilenameFilter { _, n ->
            extensions.any { n.lowercase().endsWith(it) }
        }
    }
    d.isVisible = true
    // On cancel, files is empty, so callers get an empty list.
    return d.files.toList()
}

private fun extensionsFor(mimeTypes: List<String>): List<String> {
    // A wildcard or octet-stream type means any file, and an empty list means no filter. Unknown
    // types add nothing, so ["image/png", "application/zip"] yields the six image extensions plus
    // ".zip".
    if (mimeTypes.any { it == "*/*" || it == "application/octet-stream" }) return emptyList()
    return mimeTypes.flatMap { m ->
        when {
            m.startsWith("image/") -> listOf(".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp")
            m == "application/zip" -> listOf(".zip")
            else -> emptyList()
        }
    }
}

/**
 * Keyed on onPicked and multiple, so a changed handler or mode yields a fresh callback. A cancel
 * delivers an empty list.
 */
@Composable
fun rememberOpenFiles(multiple: Boolean = false, onPicked: (List<PickedFile>) -> Unit): (List<String>) -> Unit =
    remember(onPicked, multiple) {
        { types ->
            onPicked(fileDialog(save = false, multiple = multiple, extensions = extensionsFor(types))
                .map { PickedFile(it.absolutePath) })
        }
    }

/**
 * Only the first chosen file is passed on, or null on cancel. No extension filter is set when
 * saving.
 */
@Composable
fun rememberSaveFile(mime: String, onPicked: (PickedFile?) -> Unit): (String) -> Unit =
    remember(onPicked) {
        { name ->
            onPicked(fileDialog(save = true, name = name).firstOrNull()?.let { PickedFile(it.absolutePath) })
        }
    }

@Composable
fun rememberPickImage(onPicked: (PickedFile?) -> Unit): () -> Unit =
    remember(onPicked) {
        {
            // Single selection, limited to the image extensions.
            onPicked(fileDialog(save = false, extensions = extensionsFor(listOf("image/*"))).firstOrNull()
                ?.let { PickedFile(it.absolutePath) })
        }
    }

/**
 * Invoking the returned callback always throws, and onTaken is never called.
 */
@Composable
fun rememberTakePhoto(onTaken: (Boolean) -> Unit): (PickedFile) -> Unit =
    remember { { throw UnsupportedOperationException(tr("No camera on this computer")) } }

@Composable
fun rememberPickFolder(onPicked: (PickedFile?) -> Unit): () -> Unit =
    remember(onPicked) {
        {
            // JFileChooser is used because it can limit the selection to directories.
            val chooser = javax.swing.JFileChooser()
            chooser.fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
            chooser.dialogTitle = tr("Folder for automatic backups")
            val picked =
                if (chooser.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION)
                    PickedFile(chooser.selectedFile.absolutePath) else null
            onPicked(picked)
        }
    }

// ---- Google Drive sign-in ------------------------------------------------

@Composable
fun rememberDriveSignIn(onResult: (Any?) -> Unit): (Any) -> Unit {
    // This scope is cancelled when the composable leaves the composition, which also cancels any
    // sign-in still pending.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    return remember(scope, onResult) {
        { request: Any ->
            scope.launch { driveSignIn(onResult, request) }
            // The explicit Unit makes the lambda return Unit instead of the launched Job.
            Unit
        }
    }
}

private suspend fun driveSignIn(onResult: (Any?) -> Unit, request: Any) {
    // A token, or null when sign-in failed or the request isn't a desktop one.
    val token = withContext(Dispatchers.IO) {
        // Any exception thrown during sign-in becomes null, as does a request that is not a
        // DesktopDriveSignIn.
        runCatching { (request as? DesktopDriveSignIn)?.signInInBrowser() }.getOrNull()
    }
    // This runs after withContext returns, so it is back on the scope's own dispatcher.
    onResult(token)
}

// Fonts the Bible text and the UI are set in, loaded from bundled resources.
val bibleFont: FontFamily = FontFamily(
    Font("font/gentium_book_plus_regular.ttf"),
    Font("font/gentium_book_plus_bold.ttf", FontWeight.Bold)
)
/**
 * Bold maps to the semibold file, so bold UI text renders at semibold weight.
 */
val uiFont: FontFamily = FontFamily(
    Font("font/inter_regular.ttf"),
    Font("font/inter_medium.ttf", FontWeight.Medium),
    Font("font/inter_semibold.ttf", FontWeight.SemiBold),
    Font("font/inter_semibold.ttf", FontWeight.Bold)
)
