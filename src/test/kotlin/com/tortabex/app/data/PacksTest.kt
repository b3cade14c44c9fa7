/*
 * Exercises pack handling end to end against a PackSite served on loopback: the index is fetched,
 * a pack is downloaded in byte ranges, checked against a signing key and installed under the
 * context's folder, then removed. Packs.publicKey is shared global state, so tests that swap in
 * the site's key rely on programKeyBack to put the program's key back. Packs.site is repointed by
 * PackSite in the same way and reset when it closes. The rewrite helper makes altered copies of a
 * served zip, so the tests can show that a changed entry or a changed manifest is refused.
 */
package com.tortabex.app.data

import com.tortabex.app.platform.DesktopAppContext
import com.tortabex.app.platform.exists
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PacksTest {
    private val ctx = DesktopAppContext(Files.createTempDirectory("packs").toOkioPath())
    /**
     * Read once at construction, so the global key can be restored after any test that sets it to
     * the site's key.
     */
    private val programKey = Packs.publicKey

    @AfterEach
    fun programKeyBack() {
        Packs.publicKey = programKey
    }

    @Test
    fun languagePackComesInTwoRangesResumesAfterAStopIsActivatedAndRemoved() {
        // The Spanish pack as the app ships it, served as a newer edition.
        val assets = File("target/classes/assets")
        // Paths are made relative to the assets folder with forward slashes, so the pack's entries
        // read lang/es/... on every system.
        val files = File(assets, "lang/es").walkTopDown().filter { it.isFile }
            .associate { it.relativeTo(assets).invariantSeparatorsPath to it.readBytes() }
        // A pack.properties of version=7 is added, so the installed edition can be checked as 7
        // afterwards.
        PackSite(mapOf("es" to files + ("pack.properties" to "version=7".encodeToByteArray()))).use { site ->
            Packs.publicKey = site.key
            val listed = Packs.fetchIndex(ctx).single { it.id == "es" }
            // With chunk = half, the first range covers half the bytes and the rest fits in one
            // more range; for example, size 1000 gives half 501, so the ranges are 0..500 and
            // 501..999.
            val half = listed.size / 2 + 1
            var asked = 0
            // asked++ compares the old value, so stop answers false on its first call and true on
            // its second; the download is cancelled after the first range, which stays on disk.
            assertThrows<Packs.Cancelled> { Packs.download(ctx, listed, chunk = half, stop = { asked++ == 1 }) }
            val got = mutableListOf<Long>()
            // progress reports the bytes held after each range. The first half is already on disk,
            // so only one range is fetched, and the reports are half and then the full size.
            Packs.download(ctx, listed, chunk = half, progress = { have, _ -> got += have })
            // It carried on from the half it had, with one more range.
            assertEquals(listOf(half, listed.size), got)
        }
        assertEquals(7, Packs.installed(ctx, "es"))
        val rv = BibleRepository.ALL.single { it.code == "RV1909" }
        assertEquals("es", rv.pack)
        // Verse ids are book*1000000 + chapter*1000 + verse, so 1001001 is Genesis 1:1. Installing
        // the pack is what makes RV1909 readable through BibleRepository.
        assertTrue(BibleRepository(ctx, rv).verseText(1001001)!!.startsWith("EN el principio crió Dios"))

        // Removal undoes the whole install: no installed version, no pack folder, and the Bible
        // leaves BibleRepository.ALL.
        Packs.remove(ctx, "es")
        assertNull(Packs.installed(ctx, "es"))
        assertFalse(Packs.dir(ctx, "es").exists())
        assertTrue(BibleRepository.ALL.none { it.code == "RV1909" })
    }

    @Test
    fun packsThatDoNotCheckOutAreRefused() {
        val picture = byteArrayOf(1, 2, 3)
        PackSite(mapOf("pictures" to mapOf("illustrations/1-1-1.webp" to picture, "pack.properties" to "version=2".encodeToByteArray()))).use { site ->
            val listed = Packs.fetchIndex(ctx).single { it.id == "pictures" }
            // Under the program's own key the stand-in's signature counts for nothing.
            val e = assertThrows<IOException> { Packs.download(ctx, listed) }
            assertTrue(e.message!!.endsWith("so it wasn't installed"))

            Packs.publicKey = site.key
            val pack = site.file(listed.file)
            // One byte of the picture changes while the signed manifest stays the same, so install
            // must refuse it and name the damaged entry.
            val changedFile = rewrite(pack, "illustrations/1-1-1.webp") { byteArrayOf(1, 2, 4) }
            assertEquals("This download is damaged (illustrations/1-1-1.webp)",
                assertThrows<IOException> { Packs.install(ctx, changedFile.toOkioPath()) }.message)
            // Raising the version inside pack.json breaks the manifest's signature, which is
            // refused with the same ending as a wrong key.
            val changedManifest = rewrite(pack, "pack.json") { it.decodeToString().replace("\"version\":2", "\"version\":3").encodeToByteArray() }
            assertTrue(assertThrows<IOException> { Packs.install(ctx, changedManifest.toOkioPath()) }.message!!.endsWith("so it wasn't installed"))
        }
        assertNull(Packs.installed(ctx, "pictures"))
    }

    /** A copy of the zip [pack] with entry [name] changed by [change]. */
    private fun rewrite(pack: File, name: String, change: (ByteArray) -> ByteArray): File {
        // The copy goes to a new temp file, so the served pack stays unchanged for the next
        // rewrite.
        val out = File.createTempFile("changed", ".iwpack")
        ZipFile(pack).use { zip ->
            ZipOutputStream(out.outputStream()).use { o ->
                for (e in zip.entries()) {
                    val bytes = zip.getInputStream(e).readBytes()
                    // A fresh ZipEntry carrying only the name lets the stream compute size and
                    // checksum for the new bytes.
                    o.putNextEntry(ZipEntry(e.name))
                    o.write(if (e.name == name) change(bytes) else bytes)
                    o.closeEntry()
                }
            }
        }
        return out
    }
}
