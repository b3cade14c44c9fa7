package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.lineSequence
import com.tortabex.app.platform.listFiles

/**
 * The Bible A–Z's own data: the articles of the `az` pack's `study/az.db` (from the language pack
 * when the interface language has them), the plan that files the sources under A–Z keys
 * (`study/azplan.tsv`) and the Bible dictionary (`study/dictionary.tsv`: id, headword, text).
 */
object AzData {
    private const val COLUMNS = "key, title, kind, line, say, summary, facts, picture, map, body, verses, sources"

    private val lock = Any()
    private var opened: Pair<String, SqlDb>? = null

    /**
     * The English articles: the az pack's database, copied out once per pack version and source
     * (downloaded or built in); null when the pack is not here.
     */
    private fun english(ctx: AppContext): SqlDb? {
        val version = Packs.versionHere(ctx, Packs.AZ) ?: return null
        val from = if (Packs.installed(ctx, Packs.AZ) != null) "p" else "b"
        val file = ctx.getDatabasePath("az_$from$version.db")
        synchronized(lock) {
            opened?.let { (path, db) -> if (path == file.toString()) return db else runCatching { db.close() } }
            opened = null
            return runCatching {
                if (!file.exists()) {
                    // Copies of other versions are deleted first.
                    file.parent?.listFiles()?.filter { it.name.startsWith("az_") && it.name != file.name }?.forEach { it.delete() }
                    PackedAssets.copy(ctx, "study/az.db", file)
                }
                ctx.sql.open(file.toString(), true)
            }.getOrNull()?.also { opened = file.toString() to it }
        }
    }

    /** The database the articles are read from: the language pack's, else the English one. */
    private fun db(ctx: AppContext): SqlDb? = LangDbs.open(ctx, "study/az.db") ?: english(ctx)

    /** The article filed under [key], or null when there is none (or no A–Z pack). */
    fun article(ctx: AppContext, key: String): AzArticle? =
        db(ctx)?.rawQuery("SELECT $COLUMNS FROM articles WHERE key = ?", arrayOf(key))?.use { c ->
            if (!c.moveToFirst()) return@use null
            fun s(i: Int) = c.getString(i).orEmpty()
            AzArticle(
                s(0), s(1), s(2), s(3), s(4), s(5),
                // Facts are "label|value" lines; a line without a bar is left out.
                s(6).lines().filter { '|' in it }.map { it.substringBefore('|').trim() to it.substringAfter('|').trim() },
                s(7), s(8), s(9),
                s(10).split(';').map { it.trim() }.filter { it.isNotEmpty() },
                s(11),
            )
        }

    /** Every article's summary, by key. */
    fun summaries(ctx: AppContext): Map<String, String> = pairs(db(ctx), "summary")

    /**
     * The articles' titles in the interface language, by key; none in English, where the plan and
     * the sources title the entries.
     */
    fun titles(ctx: AppContext): Map<String, String> = pairs(LangDbs.open(ctx, "study/az.db"), "title")

    private fun pairs(db: SqlDb?, column: String): Map<String, String> =
        db?.rawQuery("SELECT key, $column FROM articles", null)?.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0)!! to c.getString(1).orEmpty() else null }.toMap()
        } ?: emptyMap()

    /** The plan, or null when it can't be read. */
    fun plan(ctx: AppContext): AzPlan? = runCatching { AzPlan.parse(ctx.assets.lineSequence("study/azplan.tsv")) }.getOrNull()

    private val dictionary = LangCache<List<StudyEntry>>()

    /**
     * The dictionary's entries in file order. The headwords stay English, as the A–Z keys are made
     * from them; an unreadable file gives none.
     */
    fun dictionary(ctx: AppContext): List<StudyEntry> = dictionary.get {
        runCatching {
            ctx.assets.lineSequence("study/dictionary.tsv")
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { l ->
                    val p = l.split('\t')
                    val id = p[0].toLongOrNull()
                    if (p.size < 3 || id == null) null else StudyEntry(id, p[1], p[2])
                }.toList()
        }.getOrDefault(emptyList())
    }
}
