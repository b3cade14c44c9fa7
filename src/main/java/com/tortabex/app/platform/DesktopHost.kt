package com.tortabex.app.platform

import androidx.compose.runtime.internal.StabilityInferred
import okio.Path
import okio.Path.Companion.toPath
import okio.Sink
import okio.Source
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import javax.imageio.ImageIO

/**
 * The JVM target: a plain window on a desktop computer. Files are ordinary paths.
 */
@StabilityInferred(parameters = 0)
class DesktopHost(
    override val ctx: DesktopAppContext = DesktopAppContext(),
) : Host {
    /** A wide window, so the desktop layout is used. */
    override val smallestWidthDp: Int get() = 800

    override fun watchNetwork(onAvailable: () -> Unit) {
        // A background thread that checks the internet is reachable, and tells the app
        // each time it returns after being away.
        val thread =
            Thread {
                // Starts as reachable, so nothing fires at launch; the first call comes only after
                // a failed check.
                var was = true
                while (true) {
                    Thread.sleep(30_000)
                    val now =
                        runCatching {
                            // Any resolution failure (no network, no DNS) counts as offline.
                            InetAddress
                                .getByName("www.googleapis.com")
                            true
                        }.getOrDefault(false)
                    // A throwing callback is swallowed so the loop keeps watching.
                    if (now && !was) runCatching { onAvailable() }
                    was = now
                }
            }
        thread.name = "network"
        // Daemon, so this endless loop never keeps the JVM alive at exit.
        thread.isDaemon = true
        thread.start()
    }

    private fun path(f: PickedFile): Path = f.id.toPath()

    override fun open(file: PickedFile): Source = fs.source(path(file))

    override fun create(file: PickedFile): Sink {
        val p = path(file)
        // Parent folders are made first, so a new nested path can be written.
        p.parent?.let { fs.createDirectories(it) }
        return fs.sink(p)
    }

    override fun displayName(file: PickedFile): String? = path(file).name

    override fun isImage(file: PickedFile): Boolean {
        val ext = path(file).name.lowercase().substringAfterLast('.')
        return ext in setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")
    }

    /**
     * What is on the system clipboard: an image or a file copied there. Screenshots
     * are copied as an image; a photo copied in a file manager arrives as a file list.
     */
    override fun clipboardImage(): PickedFile? =
        runCatching {
            val clip = Toolkit.getDefaultToolkit().systemClipboard
            when {
                clip.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                    val img =
                        clip.getData(DataFlavor.imageFlavor)
                            as Image
                    // Redrawn into a BufferedImage for ImageIO. If the size is not yet known,
                    // getWidth gives -1, the constructor throws, and the result is null.
                    val buffered = BufferedImage(
                        img.getWidth(null),
                        img.getHeight(null),
                        BufferedImage.TYPE_INT_ARGB,
                    )
                    buffered.createGraphics().apply {
                        drawImage(img, 0, 0, null)
                        dispose()
                    }
                    // A fixed name, so each paste overwrites the previous one.
                    val out = File(ctx.cacheDir.toFile(), "clipboard.png")
                    ImageIO.write(buffered, "png", out)
                    PickedFile(out.absolutePath)
                }
                clip.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                    val files = (clip.getData(DataFlavor.javaFileListFlavor)
                            as List<*>).filterIsInstance<File>()
                    // Only the first file is looked at; if it is not a picture, the result is null
                    // even when later files are.
                    files.firstOrNull()?.let { PickedFile(it.absolutePath) }
                        ?.takeIf { isImage(it) }
                }
                else -> null
            }
        }.getOrNull()

    /** A scratch JPEG in the app's cache folder to hold a photo. */
    override fun newCameraFile(): PickedFile {
        val dir = ctx.cacheDir
        // A fixed name, so each new photo replaces the last.
        val file = dir.resolve("photo.jpg").toString()
        return PickedFile(file)
    }

    override fun folderName(folder: PickedFile): String =
        path(folder).name.ifEmpty { folder.id }

    override fun writeInFolder(folder: PickedFile, name: String): Sink =
        fs.sink(path(folder).resolve(name))

    override fun listFolder(folder: PickedFile, prefix: String): List<String> =
        runCatching {
            // A missing or unreadable folder gives an empty list rather than an error.
            fs.list(path(folder)).map { it.name }.filter { it.startsWith(prefix) }
        }.getOrDefault(emptyList())

    override fun deleteInFolder(folder: PickedFile, name: String) {
        runCatching { fs.delete(path(folder).resolve(name)) }
    }

    private val driveSignIn by lazy { DesktopDriveSignIn(ctx.prefs("driveAuth")) }
    override val drive: DriveSignIn get() = driveSignIn

}
