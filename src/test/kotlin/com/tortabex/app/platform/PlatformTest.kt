/*
 * Checks the desktop platform helpers one at a time, each against files under a temporary folder.
 * The tests cover the SQL helper's create and upgrade callbacks and nested transactions, a
 * read-only open that must not create a file, a zip written and read back in memory, and JSON
 * parsing and writing. They also cover preference files written in the background and flushed,
 * Ed25519 checks against keys made with the Java security API, and argument filling in tr.
 */
package com.tortabex.app.platform

import com.tortabex.app.ui.tr
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlatformTest {
    private val dir = Files.createTempDirectory("platform").toOkioPath()

    /**
     * Each callback is logged, so the test can check that onCreate runs once for a new file and
     * onUpgrade runs once when the version rises.
     */
    private class Helper(path: String, version: Int, val log: MutableList<String>) : SqlOpenHelper(BundledSqlDriver(), path, version) {
        override fun onCreate(db: SqlDb) {
            log += "create"
            db.execSQL("CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT)")
        }
        override fun onUpgrade(db: SqlDb, oldVersion: Int, newVersion: Int) {
            log += "upgrade $oldVersion-$newVersion"
            // Adds the note column that the second open, at version 2, writes to.
            db.execSQL("ALTER TABLE t ADD COLUMN note TEXT")
        }
    }

    @Test
    fun sqlHelperCreatesUpgradesAndNestsTransactions() {
        val path = (dir / "db" / "t.db").toString()
        val log = mutableListOf<String>()
        Helper(path, 1, log).use { h ->
            val db = h.writableDatabase
            db.insert("t", null, SqlValues().apply { put("name", "kept") })
            // An inner level that never succeeds rolls back the whole transaction.
            db.beginTransaction()
            db.insert("t", null, SqlValues().apply { put("name", "lost") })
            db.beginTransaction()
            db.endTransaction()
            // Marking the outer level successful doesn't undo the failed inner level, while the
            // kept row, inserted before the transaction, stays.
            db.setTransactionSuccessful()
            db.endTransaction()
        }
        Helper(path, 2, log).use { h ->
            val db = h.writableDatabase
            assertEquals(2, db.getVersion())
            // A null argument binds SQL NULL, which isNull then reports.
            db.execSQL("UPDATE t SET note = ? WHERE name = ?", arrayOf(null, "kept"))
            val c = db.rawQuery("SELECT name, note FROM t", null)
            // Only the kept row is left, so the lost insert was rolled back.
            assertEquals(1, c.count)
            assertTrue(c.moveToNext())
            assertEquals("kept", c.getString(0))
            assertTrue(c.isNull(1))
        }
        assertEquals(listOf("create", "upgrade 1-2"), log)
    }

    @Test
    fun readOnlyOpenOfMissingFileFails() {
        val missing = dir / "missing.db"
        // A read-only open throws and leaves nothing on disk.
        assertThrows<SqlException> { BundledSqlDriver().open(missing.toString(), readOnly = true) }
        assertFalse(fs.exists(missing))
    }

    @Test
    fun zipWrittenThenRead() {
        val out = Buffer()
        Zip.Writer(out).apply {
            putEntry("a.txt", "hello zip".encodeToByteArray())
            // The bytes repeat 0..6, so byte 6 is 6 % 7 = 6.
            putEntry("dir/b.bin", ByteArray(5000) { (it % 7).toByte() })
            finish()
        }
        val read = mutableMapOf<String, ByteArray>()
        Zip.readBytes(out.readByteArray()) { name, _, content -> read[name] = content.readByteArray(); true }
        assertEquals("hello zip", read["a.txt"]!!.decodeToString())
        assertEquals(5000, read["dir/b.bin"]!!.size)
        assertEquals(6.toByte(), read["dir/b.bin"]!![6])
    }

    @Test
    fun jsonParsesReadsAndWrites() {
        val o = JSONObject("""{"name":"KJV","books":66,"big":12345678901,"ok":true,"list":[1,"two",{"x":null}]}""")
        assertEquals("KJV", o.getString("name"))
        assertEquals(66, o.getInt("books"))
        // 12345678901 is beyond Int range, so it is read with getLong.
        assertEquals(12345678901L, o.getLong("big"))
        assertTrue(o.getBoolean("ok"))
        val list = o.getJSONArray("list")
        assertEquals("two", list.getString(1))
        assertTrue(list.getJSONObject(2).isNull("x"))
        assertEquals(7, o.optInt("missing", 7))
        // Asking for a string where the value is an array throws instead of converting it.
        assertThrows<JSONException> { o.getString("list") }
        // put returns the object, so it can be changed and written out in one expression; parsing
        // that text again shows the nested list survives.
        val again = JSONObject(o.put("name", "WEB").toString())
        assertEquals("WEB", again.getString("name"))
        assertEquals(3, again.getJSONArray("list").length())
    }

    @Test
    fun filePrefsRoundTripAfterFlush() {
        val file = dir / "settings" / "main.json"
        (FilePrefs(file) as Prefs).edit { putString("version", "KJV").putLong("read", 42L).putBoolean("dark", true) }
        // edit writes in the background, and flush waits for the pending writes before the file is
        // read back.
        runBlocking { FilePrefs.flush() }
        val back = FilePrefs(file)
        assertEquals("KJV", back.getString("version", null))
        assertEquals(42L, back.getLong("read", 0L))
        assertTrue(back.getBoolean("dark", false))
        // Background edits still queued when an immediate one is written don't overwrite it.
        repeat(300) { i -> (back as Prefs).edit { putInt("page", i) } }
        (back as Prefs).edit(true) { putString("version", "WEB") }
        // After the flush, the immediate WEB write and the last queued page, 299, are both in the
        // file.
        runBlocking { FilePrefs.flush() }
        assertEquals("WEB" to 299, FilePrefs(file).let { it.getString("version", null) to it.getInt("page", 0) })
    }

    @Test
    fun ed25519ChecksSignatures() {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // An X.509-encoded Ed25519 public key ends with the 32 raw key bytes, which is the form
        // Ed25519.verify takes.
        val raw = pair.public.encoded.takeLast(32).toByteArray()
        val message = """{"id":"az","version":4}""".encodeToByteArray()
        val sig = Signature.getInstance("Ed25519").run { initSign(pair.private); update(message); sign() }
        assertTrue(Ed25519.verify(raw, message, sig))
        // One extra byte in the message must make the same signature fail.
        assertFalse(Ed25519.verify(raw, message + 1, sig))
    }

    @Test
    fun trFillsArguments() {
        // {0} and {1} are replaced by the arguments in order.
        assertEquals("Couldn't open MHC: no file", tr("Couldn't open {0}: {1}", "MHC", "no file"))
    }
}
