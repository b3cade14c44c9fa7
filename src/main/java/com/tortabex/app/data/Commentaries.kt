package com.tortabex.app.data

import com.tortabex.app.model.VerseId
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.listFiles
import com.tortabex.app.ui.trKey

/**
 * The commentary catalogue and the commentary databases of the commentaries pack. "mhcc" is built
 * in: its sections come from the study data. Each other commentary is the pack file
 * `commentaries/<id>.db(.xz)`, unpacked once into the databases folder.
 */
object Commentaries {
    private val catalogue = listOf(
        CommentaryInfo(
            "mhcc", trKey("Matthew Henry's Concise Commentary"), trKey("Matthew Henry (concise)"), "Matthew Henry",
            trKey("1708–1710"), trKey("The whole Bible"), null,
            listOf(trKey("Author") to trKey("Matthew Henry (1662–1714)"), trKey("Kind") to trKey("A shortened form of his commentary, passage by passage")),
        ),
        CommentaryInfo(
            "mhc", trKey("Matthew Henry's Commentary on the Whole Bible"), trKey("Matthew Henry"), "Matthew Henry",
            trKey("1708–1710"), trKey("The whole Bible"), null,
            listOf(trKey("Author") to trKey("Matthew Henry (1662–1714)"), trKey("Kind") to trKey("Devotional exposition, chapter by chapter")),
        ),
    )

    /** The commentaries whose text names passages in plain words ("Ps. 119:130"), to be found and linked. */
    val PLAIN_REFS: Set<String> = setOf("mhcc", "mhc")

    // The unpacked copies are named commentary_<id>_v<pack version>.db, so a new pack unpacks afresh.
    private const val PREFIX = "commentary_"

    private val open = HashMap<String, SqlDb>()
    private val lock = Any()

    fun info(id: String): CommentaryInfo = catalogue.first { it.id == id }

    /** Whether the commentary can be read on this device. */
    fun available(ctx: AppContext, id: String): Boolean =
        id == "mhcc" || Packs.hasFile(ctx, "${asset(id)}.xz") || Packs.hasFile(ctx, asset(id))

    /** The sections of a commentary database that touch a chapter, in verse order. */
    fun chapter(ctx: AppContext, id: String, book: Int, chapter: Int): List<CommentarySection> =
        db(ctx, id).rawQuery(
            "SELECT lo, hi, body FROM sections WHERE lo <= ? AND hi >= ? ORDER BY lo, hi",
            arrayOf("${VerseId.of(book, chapter, 999)}", "${VerseId.of(book, chapter, 0)}"),
        ).use { c ->
            buildList { while (c.moveToNext()) add(CommentarySection(c.getInt(0), c.getInt(1), c.getString(2)!!)) }
        }

    /** Closes the open commentaries and deletes their unpacked copies. */
    fun removeUnpacked(ctx: AppContext) = synchronized(lock) {
        packChanged()
        ctx.getDatabasePath(PREFIX).parent?.listFiles()?.filter { it.name.startsWith(PREFIX) }?.forEach { it.delete() }
    }

    /** The pack changed: closes and forgets the open commentaries, so the next read opens the new files. */
    fun packChanged() = synchronized(lock) {
        open.values.forEach { runCatching { it.close() } }
        open.clear()
    }

    private fun asset(id: String) = "commentaries/$id.db"

    private fun db(ctx: AppContext, id: String): SqlDb = synchronized(lock) {
        open.getOrPut(id) {
            val name = "$PREFIX${id}_v"
            val file = ctx.getDatabasePath("$name${Packs.installed(ctx, Packs.COMMENTARIES) ?: 0}.db")
            if (!file.exists()) {
                file.parent?.listFiles()?.filter { it.name.startsWith(name) && it.name != file.name }?.forEach { it.delete() }
                PackedAssets.copy(ctx, asset(id), file)
            }
            ctx.sql.open(file.toString(), true)
        }
    }
}
