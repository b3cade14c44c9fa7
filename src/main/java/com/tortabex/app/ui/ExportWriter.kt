/*
 * Turns a caller's drawing lambda into export bytes written to an okio Sink. pdf cuts a tall
 * drawing into horizontal slices that fill the width of an A4 page and rasterizes each slice, with
 * a footer, to JPEG. writePdf then wraps those JPEGs into a minimal PDF. png rasterizes the whole
 * drawing plus a footer strip into one PNG. Both go through picture, which paints a white bitmap,
 * runs the content and encodes the result; paint replays the drawing at its own size inside
 * whatever transform is active.
 */
package com.tortabex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import okio.Buffer
import okio.BufferedSink
import okio.Sink
import okio.buffer
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Renders a drawing into a paged PDF made of JPEG images, or into a single PNG, each with a footer line.
 */
internal object ExportWriter {

    /**
     * Pixels per PDF point, so each page bitmap is 1190 by 1684 pixels.
     */
    private const val PDF_SCALE = 2f

    fun pdf(out: Sink, w: Float, h: Float, footer: String, draw: DrawScope.() -> Unit) {
        // Scales drawing units to points so the width fills 595 points; a 1190-wide drawing gives
        // k = 0.5 and slices 1628 units tall.
        val k = A4_W / w
        // Leaves a strip at the bottom of each page for the footer.
        val sliceH = 814f / k
        // A height of zero still yields one page; with sliceH 1628, a 4000-tall drawing gives 3
        // pages.
        val count = ceil(h / sliceH).toInt().coerceAtLeast(1)
        val pw = (A4_W * PDF_SCALE).toInt()
        val ph = (A4_H * PDF_SCALE).toInt()
        val pages = (0 until count).map { i ->
            Triple(pw, ph, picture(pw, ph, JPEG) { s ->
                scale(k * PDF_SCALE, k * PDF_SCALE, Offset.Zero) {
                    // The scale wraps the translate, so the offset is in drawing units and moves
                    // slice i to the page top.
                    translate(top = -i * sliceH) {
                        // Each page shows only its own slice of the drawing.
                        clipRect(0f, i * sliceH, w, min(h, (i + 1) * sliceH)) {
                            paint(w, h, draw)
                        }
                    }
                }
                // Drawn straight on the Skia canvas, outside the scale, so 1664 pixels is 832
                // points, inside the reserved strip.
                s.drawString("$footer · page ${i + 1} of $count", 48f, 1664f, Font(null, 16f), grey)
            })
        }
        // use closes the sink after the PDF is written.
        out.buffer().use { writePdf(it, pages) }
    }

    fun png(out: Sink, w: Float, h: Float, footer: String, draw: DrawScope.() -> Unit) {
        // 44 drawing units below the drawing hold the footer.
        val total = h + 44f
        // Cap the picture at about 16 megapixels.
        val k = min(2f, sqrt(16_000_000f / (w * total)))
        // A 2000 by 3000 drawing gives total 3044 and k ≈ 1.62; small drawings stop at 2x.
        val data = picture((w * k).toInt().coerceAtLeast(1), (total * k).toInt().coerceAtLeast(1), PNG) { s ->
            scale(k, k, Offset.Zero) { paint(w, h, draw) }
            // The Skia canvas is unscaled, so the footer position and font are multiplied by k by
            // hand; the baseline sits 16 units above the bottom.
            s.drawString(footer, 24f * k, (h + 44f - 16f) * k, Font(null, 15f * k), grey)
        }
        out.buffer().use { it.write(data) }
    }

    private fun picture(
        pw: Int,
        ph: Int,
        format: Int,
        content: DrawScope.(org.jetbrains.skia.Canvas) -> Unit,
    ): ByteArray {
        val bmp = ImageBitmap(pw, ph)
        val skia = bmp.asSkiaBitmap()
        val sc = org.jetbrains.skia.Canvas(skia)
        // The Compose Canvas and the Skia canvas both wrap bmp, so they draw into the same pixels;
        // white is drawn first so the background is not transparent.
        CanvasDrawScope().draw(Density(1f, 1f), LayoutDirection.Ltr, Canvas(bmp), Size(pw.toFloat(), ph.toFloat())) {
            drawRect(Color.White)
            content(sc)
        }
        val image = Image.makeFromBitmap(skia)
        val encoded = if (format == JPEG) image.encodeToData(EncodedImageFormat.JPEG, 88)
        else image.encodeToData(EncodedImageFormat.PNG)
        // A failed encode returns null, which is raised as IOException.
        return encoded?.bytes ?: throw IOException("Couldn't encode the picture")
    }

    /**
     * A nested scope on the current canvas reports size w by h to draw, while the outer scale,
     * translate and clip still apply.
     */
    private fun DrawScope.paint(w: Float, h: Float, draw: DrawScope.() -> Unit) {
        CanvasDrawScope().draw(
            Density(1f, 1f), LayoutDirection.Ltr, drawContext.canvas, Size(w, h), draw,
        )
    }

    /**
     * A deliberately small PDF writer: one JPEG image per page, stretched to fill an A4 page.
     */
    private fun writePdf(out: BufferedSink, pages: List<Triple<Int, Int, ByteArray>>) {
        // The high bytes after % mark the file as binary.
        val header = byteArrayOf(
            *"%PDF-1.4\n%".encodeToByteArray(),
            0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte(),
        )
        val body = Buffer()
        val offsets = ArrayList<Long>()

        fun obj(dict: String, stream: ByteArray? = null) {
            // Byte offset of each object from file start; objects are numbered in write order, so
            // number = index + 1.
            offsets += header.size + body.size
            body.writeUtf8("${offsets.size} 0 obj\n").writeUtf8(dict)
            if (stream != null) {
                body.writeUtf8("\nstream\n").write(stream).writeUtf8("\nendstream")
            }
            body.writeUtf8("\nendobj\n")
        }

        // Objects: 1 Catalog, 2 Pages, then per page: the page (3+3i), its content stream (4+3i),
        // and its image (5+3i).
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        pages.forEachIndexed { i, (w, h, jpeg) ->
            val n = 3 + i * 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${A4_W.toInt()} ${A4_H.toInt()}] " +
                "/Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            // Maps the unit image square onto the whole page, stretching it to A4 whatever its
            // pixel aspect.
            val draw = "q ${A4_W.toInt()} 0 0 ${A4_H.toInt()} 0 0 cm /Im0 Do Q".encodeToByteArray()
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }

        // Start of the xref table, needed by startxref.
        val xref = header.size + body.size
        out.write(header)
        out.writeAll(body)
        // Entry 0 is the required free entry, hence size + 1.
        out.writeUtf8("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        // Every entry must be exactly 20 bytes, so offsets are zero-padded to 10 digits.
        offsets.forEach { out.writeUtf8("${"$it".padStart(10, '0')} 00000 n \n") }
        out.writeUtf8("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    }

    private const val JPEG = 0
    private const val PNG = 1

    // A4 in PDF points.
    private const val A4_W = 595f
    private const val A4_H = 842f
    /**
     * Shared footer paint for both formats.
     */
    private val grey = Paint().apply {
        color = 0xFF6B6B6B.toInt()
        isAntiAlias = true
    }
}
