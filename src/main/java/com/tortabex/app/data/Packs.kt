package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.Ed25519
import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.Zip
import com.tortabex.app.platform.excludeFromBackup
import com.tortabex.app.platform.deleteRecursively
import com.tortabex.app.platform.delete
import com.tortabex.app.platform.exists
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.httpRequest
import com.tortabex.app.platform.isFile
import com.tortabex.app.platform.length
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.lineSequence
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.readText
import com.tortabex.app.platform.renameTo
import com.tortabex.app.platform.sleepMillis
import com.tortabex.app.platform.writeText
import com.tortabex.app.platform.xz
import com.tortabex.app.ui.tr
import com.tortabex.app.ui.trKey

import java.io.FileNotFoundException
import java.io.IOException

import okio.ByteString.Companion.decodeBase64
import okio.HashingSink
import okio.Path
import okio.Path.Companion.toPath
import okio.Source
import okio.blackholeSink
import okio.buffer

/**
 * Optional content packs: which ones the app knows of, whether they are installed or built in,
 * and fetching, checking and installing them.
 */
object Packs {
    const val PICTURES = "pictures"
    const val COMMENTARIES = "commentaries"
    const val AZ = "az"

    /** The version the built-in Bible A–Z counts as. */
    const val AZ_BUILT_IN = 4

    // Language pack ids are language codes.
    const val SPANISH = "es"
    const val CHINESE_SIMPLIFIED = "zh-Hans"
    const val CHINESE_TRADITIONAL = "zh-Hant"

    /** Where the downloads are. */
    const val SITE = "https://downloads.example/packs/"

    /** The host name of [SITE]. */
    const val SITE_NAME = "downloads.example"

    /** Where the app fetches downloads from. */
    var site = SITE

    /** The download format this version of the app understands. */
    const val FORMAT = 1

    /** The highest `needs` a language description may ask for and still be shown. */
    const val LANGUAGE_SUPPORT = 2

    /** The accepted shape of a language pack id. */
    private val LANGUAGE_ID = Regex("^[a-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}$")

    /** The key whose signatures on downloads are believed. */
    internal var publicKey: ByteArray = "1vK9P3kVCRap5Z5jvIGW7BOcMW0nxIHuEoe26A8kEDQ=".decodeBase64()!!.toByteArray()

    /** The packs every build knows of. */
    private val builtIn = listOf(
        Known(
            PICTURES, trKey("Illustrations"),
            trKey("The 1,390 pictures of the Bible's stories, the book covers, the customs pictures and photos of 718 Bible places"),
            listOf("illustrations/", "covers/", "customs/", "places/"),
            "illustrations/1-1-1.webp", 133
        ),
        Known(
            AZ, trKey("Bible A–Z"), trKey("The articles on the people, places and subjects of the Bible"),
            listOf("study/az.db"), "study/az.db", 3
        ),
        Known(
            COMMENTARIES, trKey("Classic commentaries"),
            trKey("Matthew Henry, Calvin, Gill, Spurgeon, the Pulpit Commentary and seventeen more (the Ink & Word Commentary is built in)"),
            listOf("commentaries/"), "commentaries/mhc.db.xz", 96
        ),
        Known(
            SPANISH, "Español", trKey("The Reina-Valera 1909 with Strong's numbers"),
            listOf("lang/$SPANISH/"), "lang/$SPANISH/bibles.tsv", 6
        ),
        Known(
            CHINESE_SIMPLIFIED, "简体中文", trKey("The Chinese Union Version (Simplified) with Strong's numbers"),
            listOf("lang/$CHINESE_SIMPLIFIED/"), "lang/$CHINESE_SIMPLIFIED/bibles.tsv", 8
        ),
        Known(
            CHINESE_TRADITIONAL, "繁體中文", trKey("The Chinese Union Version (Traditional) with Strong's numbers"),
            listOf("lang/$CHINESE_TRADITIONAL/"), "lang/$CHINESE_TRADITIONAL/bibles.tsv", 8
        ),
    )

    // Language packs learned from the index and from what is installed.
    @Volatile
    private var found: List<Known> = emptyList()

    private var keep: Set<String>? = null

    /** Treat what ships with the app as absent, as if it had to be downloaded. */
    var hideBuiltIn = false

    /** The version read from each pack's pack.json, keyed by the pack's folder. */
    private val versions = HashMap<String, Int>()
    private val lock = Any()

    /** The version a pack counts as on this device, including the built-in A–Z. */
    fun versionHere(ctx: AppContext, id: String): Int? =
        installed(ctx, id) ?: if (id == AZ && builtIn(ctx, id)) AZ_BUILT_IN else null

    /** Every pack the app knows of: the built-in ones first, then the learned languages. */
    val known: List<Known> get() = builtIn + found

    /**
     * The language pack described by [o], or null when the id is malformed or built in, the
     * description needs a newer app, or it has no name.
     */
    fun languageFrom(id: String, o: JSONObject): Known? {
        // For example "es" and "zh-Hans" match, but "ES" and "e" don't.
        if (!LANGUAGE_ID.matches(id)) return null
        // A description can't redefine a built-in pack.
        if (builtIn.any { it.id == id }) return null
        // A missing `needs` counts as 1.
        if (o.optInt("needs", 1) > LANGUAGE_SUPPORT) return null
        val name = o.optString("name").ifBlank { return null }
        val about = o.optString("about", "")
        return Known(
            id, name, about, listOf("lang/$id/"), "lang/$id/bibles.tsv",
            sizeMb = o.optInt("size", 10),
            taglineEn = o.optString("tagline").ifBlank { null },
            contentsEn = o.optString("contents").ifBlank { null },
            banner = o.optString("banner").ifBlank { null }
                // Only a bare file name is accepted; it is taken from the download site.
                ?.let { b -> if ('/' !in b) site + b else null },
            choose = o.optString("choose").ifBlank { null },
        )
    }

    private fun learn(langs: List<Known>) {
        if (langs.isEmpty()) return
        synchronized(lock) {
            // Entries with the same id are replaced, so a later description wins and goes to the
            // end. Writes are under [lock]; since [found] is volatile, readers of [known] take the
            // whole list without it.
            found = found.filter { f -> langs.none { it.id == f.id } } + langs
        }
    }

    /**
     * Learns the downloadable languages from what is on this device: the saved index and the
     * installed language packs.
     */
    fun discover(ctx: AppContext) {
        // A missing or malformed saved index is ignored.
        runCatching { learn(languagesIn(ctx.filesDir.resolve("packs").resolve("index.json").readText())) }
        // Dot folders such as .downloads and .installing-<id> are not packs.
        val packs = ctx.filesDir.resolve("packs").listFiles().orEmpty().filterNot { it.name.startsWith(".") }
        learn(packs.mapNotNull { d ->
            runCatching {
                // A pack's description sits at packs/<id>/lang/<id>/language.json.
                languageFrom(d.name, JSONObject(d.resolve("lang").resolve(d.name).resolve("language.json").readText()))
            }.getOrNull()
        })
    }

    /** The languages described in an index's `language` objects. */
    private fun languagesIn(json: String): List<Known> {
        val a = JSONObject(json).getJSONArray("packs")
        return (0 until a.length()).mapNotNull { i ->
            val o = a.getJSONObject(i)
            // Entries without a language object, and malformed ones, are skipped.
            o.optJSONObject("language")?.runCatching { languageFrom(o.getString("id"), this) }?.getOrNull()
        }
    }

    /** The download-list entries: everything except the Bible A–Z and the languages. */
    val content: List<Known> get() = known.filterNot { it.language || it.id == AZ }

    fun known(id: String): Known = known.first { it.id == id }

    /** The asset files listed in packs/built-in.txt, which belong to no pack. */
    fun builtInFiles(ctx: AppContext): Set<String> {
        // An empty set is cached too, so a missing list isn't looked for again.
        keep?.let { return it }
        val k = runCatching {
            ctx.assets.lineSequence("packs/built-in.txt").map(String::trim)
                .filter { it.isNotEmpty() && !it.startsWith("#") }.toSet()
        }.getOrDefault(emptySet())
        keep = k
        return k
    }

    /** The pack that supplies this path, if any; files in [builtInFiles] belong to none. */
    private fun packFor(ctx: AppContext, path: String): Known? {
        // Built-in packs come first in [known], so they win when prefixes overlap.
        val pack = known.firstOrNull { k -> k.folders.any { path.startsWith(it) } } ?: return null
        // Listed files belong to no pack, so available() and hasFile() return true for them and
        // open() reads them from the assets.
        return pack.takeUnless { path in builtInFiles(ctx) }
    }

    fun dir(ctx: AppContext, id: String): Path = ctx.filesDir.resolve("packs").resolve(id)

    /** Starts with a dot, so it isn't taken for a pack. */
    private fun downloads(ctx: AppContext): Path = ctx.filesDir.resolve("packs").resolve(".downloads")

    /** Whether the pack ships in the app's assets. */
    fun builtIn(ctx: AppContext, id: String): Boolean = !hideBuiltIn && run {
        val p = known(id).probe
        runCatching { ctx.assets.open(p).close(); true }.getOrDefault(false)
            || runCatching { ctx.assets.open("$p.xz").close(); true }.getOrDefault(false)
    }

    /** The version of the downloaded pack, or null when it isn't installed. */
    fun installed(ctx: AppContext, id: String): Int? {
        // Cached, so pack.json is read only once.
        return synchronized(lock) {
            // The key is the pack's folder path. An absent or unreadable pack.json is cached as 0,
            // which takeIf turns into null. After an install or removal, [forget] must be called
            // for the new state to be seen.
            versions.getOrPut(dir(ctx, id).toString()) {
                runCatching { JSONObject(dir(ctx, id).resolve("pack.json").readText()).getInt("version") }
                    .getOrDefault(0)
            }
        }.takeIf { it > 0 }
    }

    /** Forgets the cached version of a pack, so it is read again. */
    fun recheck(ctx: AppContext, id: String): Int? = forget(ctx, id)

    /**
     * Returns the version that was cached, if any.
     */
    private fun forget(ctx: AppContext, id: String): Int? {
        return synchronized(lock) {
            versions.remove(dir(ctx, id).toString())
        }
    }

    /** Installed or built in. */
    fun has(ctx: AppContext, id: String): Boolean = installed(ctx, id) != null || builtIn(ctx, id)

    /** Whether the pack this path comes from is present; paths of no pack always are. */
    fun available(ctx: AppContext, path: String): Boolean =
        packFor(ctx, path)?.let { has(ctx, it.id) } ?: true

    /** Whether this one file is present. */
    fun hasFile(ctx: AppContext, path: String): Boolean {
        val k = packFor(ctx, path) ?: return true
        if (installed(ctx, k.id) != null && dir(ctx, k.id).resolve(path).isFile()) return true
        if (!builtIn(ctx, k.id)) return false
        return runCatching { ctx.assets.open(path).close(); true }.getOrDefault(false)
    }

    /** Opens a pack file: the downloaded copy first, otherwise the app's assets. */
    fun open(ctx: AppContext, path: String): Source {
        val k = packFor(ctx, path)
        if (k != null) {
            val f = dir(ctx, k.id).resolve(path)
            if (f.isFile()) return fs.source(f)
            // With built-in content hidden, a pack file missing from the downloads is never taken
            // from the assets.
            if (hideBuiltIn) throw FileNotFoundException(path)
        }
        return ctx.assets.open(path)
    }

    /** Removes the unpacked commentaries when the commentaries pack is gone. */
    fun tidy(ctx: AppContext) {
        if (!has(ctx, COMMENTARIES)) Commentaries.removeUnpacked(ctx)
    }

    /**
     * Adds the Bibles of an installed language pack to the library. They are unpacked once
     * into `filesDir/bibles`, where BibleRepository opens them.
     */
    fun activate(ctx: AppContext, id: String) {
        // Nothing happens for a pack that isn't installed.
        val version = installed(ctx, id) ?: return
        val lines = runCatching {
            open(ctx, "lang/$id/bibles.tsv").buffer().use { it.readUtf8() }.lines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
        }.getOrDefault(emptyList())
        val bibles = ctx.filesDir.resolve("bibles").mkdirs()
        for (line in lines) {
            val f = line.split('\t')
            // Lines with fewer than six tab-separated fields are skipped.
            if (f.size < 6) continue
            val code = f[0]
            val name = f[1]
            val file = f[2]
            val copyright = f[3]
            val summary = f[4]
            val description = f[5]
            // The file name carries the pack version, so a new edition is unpacked afresh
            // and the older ones are deleted.
            val base = file.removeSuffix(".xz").removeSuffix(".db")
            // For example, file "rv.db.xz" in a version 6 pack becomes "rv-p6.db".
            val dest = bibles.resolve("$base-p$version.db")
            if (!dest.exists()) {
                // The prefix also matches a leftover .part file of this base, so that is cleared
                // too.
                bibles.listFiles()?.filter { it.name.startsWith("$base-p") }?.forEach { it.delete() }
                val tmp = "$dest.part".toPath()
                // The data is written to a .part file and then renamed, so an interrupted unpack
                // never leaves a file at dest, and the exists() check above sees only complete
                // copies.
                xz(open(ctx, "lang/$id/$file")).use { s -> fs.sink(tmp).buffer().use { it.writeAll(s) } }
                tmp.renameTo(dest)
                dest.excludeFromBackup()
            }
            BibleRepository.addImported(
                ctx, BibleVersion(code, name, dest.toString(), copyright, summary, description, true, pack = id, language = id)
            )
            // Teach the reference parser this translation's book names; failures are ignored.
            runCatching {
                ctx.sql.open(dest.toString(), true).use { db ->
                    db.rawQuery("SELECT name FROM books ORDER BY id", null).use { c ->
                        RefParser.learn(buildList { while (c.moveToNext()) add(c.getString(0)!!) })
                    }
                }
            }
        }
    }

    /** Activates every installed language pack. */
    fun activateAll(ctx: AppContext) {
        // Discovery comes first so installed languages are in [known]. A failing pack is skipped
        // without stopping the others.
        discover(ctx)
        for (k in known) if (k.language && installed(ctx, k.id) != null) runCatching { activate(ctx, k.id) }
    }

    /** The space a pack takes, including the Bibles unpacked from it. */
    fun sizeOnDevice(ctx: AppContext, id: String): Long =
        dir(ctx, id).sizeOnDevice() + BibleRepository.ALL.filter { it.pack == id }.sumOf { it.asset.toPath().sizeOnDevice() }

    /** Removes the pack and whatever was made from it. */
    fun remove(ctx: AppContext, id: String) {
        // The Bibles made from the pack are dropped before its folder is deleted.
        if (known(id).language) { BibleRepository.removePack(ctx, id); LangDbs.packChanged() }
        dir(ctx, id).deleteRecursively()
        // Forgotten so installed() returns null afterwards.
        forget(ctx, id)
        if (id == COMMENTARIES) Commentaries.removeUnpacked(ctx)
    }

    // ── Fetching the list, downloading a pack, checking it, installing it. ──

    /** An entry in the download index. */
    data class Listed(
        val id: String, val version: Int, val format: Int,
        val size: Long, val sha256: String, val file: String, val notes: String = "",
    )

    /** Thrown when a download is stopped. */
    class Cancelled : Exception(tr("Stopped"))

    /** Fetches the download index; with [ctx], also saves it for [discover]. */
    fun fetchIndex(ctx: AppContext? = null): List<Listed> {
        val resp = try {
            httpRequest(site + "index.json", headers = mapOf("Cache-Control" to "no-cache"))
        } catch (e: IOException) {
            throw IOException(tr("No internet, or inkandword.app can't be reached just now"), e)
        }
        /**
         * Any status other than 200, including other 2xx codes, counts as failure.
         */
        if (resp.status != 200) throw IOException(tr("The list of downloads couldn't be fetched ({0})", resp.status))
        val json = resp.text
        val parsed = parseIndex(json)
        /**
         * The index is saved only after it parsed, and a failure to save is ignored.
         */
        if (ctx != null) runCatching { ctx.filesDir.resolve("packs").mkdirs().resolve("index.json").writeText(json) }
        return parsed
    }

    /** The index's entries for packs this app knows of, after learning its languages. */
    fun parseIndex(json: String): List<Listed> {
        // Languages are learned first, so entries for new languages pass the filter on known ids
        // below. A malformed language part doesn't stop the parse.
        runCatching { learn(languagesIn(json)) }
        val a = JSONObject(json).getJSONArray("packs")
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Listed(
                id = o.getString("id"), version = o.getInt("version"), format = o.optInt("format", 1),
                size = o.getLong("size"), sha256 = o.getString("sha256"), file = o.getString("file"),
                notes = o.optString("notes", "").let { if (it == "null") "" else it },
            )
        }.filter { l -> l.id in known.map { k -> k.id } }
    }

    /**
     * Downloads a pack in chunks, carrying on from a partial file, checks its SHA-256 and
     * installs it. [progress] gets (have, total); [stop] is asked before each chunk.
     */
    fun download(ctx: AppContext, pack: Listed, chunk: Long = 4L * 1024 * 1024,
                 progress: (Long, Long) -> Unit = { _, _ -> }, stop: () -> Boolean = { false }) {
        // This is checked before any network traffic.
        if (pack.format > FORMAT) throw IOException(tr("This download needs a newer version of the app"))
        val dl = downloads(ctx).mkdirs()
        // Remove partial downloads of other editions of this pack.
        dl.listFiles()?.filter { it.name.startsWith("${pack.id}-") && it.name != pack.file + ".part" }
            ?.forEach { it.delete() }
        // The part file is named after the index's file, so a new edition doesn't resume from an
        // older one's bytes.
        val part = dl.resolve(pack.file + ".part")
        var have = part.length()
        // A partial file longer than the pack cannot be this edition, so the download starts again
        // from zero.
        if (have > pack.size)
            part.delete().also { have = 0 }
        progress(have, pack.size)
        while (have < pack.size) {
            if (stop()) throw Cancelled()
            // HTTP ranges include both ends. With have = 4194304, the default 4 MiB chunk and a 10
            // MiB pack, end = min(8388608, 10485760) - 1 = 8388607, so the request is
            // "bytes=4194304-8388607".
            val end = minOf(have + chunk, pack.size) - 1 // HTTP Range is inclusive
            val resp = retrying {
                httpRequest(site + pack.file, headers = mapOf("Range" to "bytes=$have-$end"), readTimeoutMs = 60_000)
            }
            val body = when (resp.status) {
                206 -> resp.body
                // A 200 means the server ignored the range and sent the file from the start. The
                // first `have` bytes are dropped, and the rest is appended even if it is longer
                // than one chunk. The coerce keeps the range valid when the body is shorter than
                // what is already on disk.
                200 -> resp.body.copyOfRange(have.toInt().coerceAtMost(resp.body.size), resp.body.size)
                404 -> throw IOException(tr("The download isn't on the website any more. Try again later"))
                else -> throw IOException("The website answered ${resp.status}")
            }
            // Without this, an empty reply would leave `have` unchanged and the loop would never
            // end.
            if (body.isEmpty()) throw IOException(tr("The download stopped early"))
            fs.appendingSink(part).buffer().use { it.write(body) }
            have += body.size
            progress(have, pack.size)
        }
        // okio's hex() is lowercase, so the index's sha256 must be lowercase hex to match.
        if (part.sha256() != pack.sha256) {
            part.delete()
            throw IOException(tr("The download was damaged. Try again"))
        }
        try {
            // The part file is deleted whether the install succeeds or fails, so a failed install
            // starts the next download from zero.
            install(ctx, part, pack.id)
        } finally {
            part.delete()
        }
    }

    /** Runs [block], retrying twice after a growing pause when it fails with an IOException. */
    private fun <T> retrying(block: () -> T): T {
        for (attempt in 0..1) {
            // The pauses are 1000 ms and then 2000 ms, so the block runs three times in all before
            // the error is rethrown.
            try { return block() } catch (e: IOException) { sleepMillis(1000L shl attempt) }
        }
        return try { block() } catch (e: IOException) {
            throw IOException(tr("No internet, or the connection dropped. Try again to carry on where it stopped"), e)
        }
    }

    /** The SHA-256 of the file, as hex. */
    private fun Path.sha256(): String {
        // The hash is taken from a stream into a discarding sink, so the file is never held in
        // memory.
        val h = HashingSink.sha256(blackholeSink())
        fs.source(this).buffer().use { it.readAll(h) }
        return h.hash.hex()
    }

    /**
     * Checks a pack file's signature and the hashes of its files and installs it, replacing
     * any earlier edition. [expect] is the id it must have, if given. Returns the pack id.
     */
    fun install(ctx: AppContext, file: Path, expect: String? = null): String {
        var manifestBytes: ByteArray? = null
        var sig: ByteArray? = null
        // The language descriptions in the pack, for a language this app doesn't know yet.
        val described = HashMap<String, ByteArray>()
        // The first pass keeps only the manifest, the signature and the language descriptions.
        Zip.readFile(file) { name, _, data ->
            when {
                name == "pack.json" -> manifestBytes = data.readByteArray()
                name == "pack.sig" -> sig = data.readByteArray()
                name.startsWith("lang/") && name.endsWith("/language.json") -> described[name] = data.readByteArray()
            }
            true
        }
        val m = manifestBytes ?: throw IOException(tr("This isn't an Ink & Word download"))
        val signature = sig
        // Only pack.json is signed. The other files are vouched for by the hashes it lists, which
        // are checked while unpacking.
        if (signature == null || !Ed25519.verify(publicKey, m, signature)) {
            throw IOException(tr("This download isn't from Ink & Word, so it wasn't installed"))
        }
        val manifest = JSONObject(m.decodeToString())
        // The format is read only after the signature has checked out, so an unsigned manifest
        // can't trigger this message.
        if (manifest.optInt("format", 1) > FORMAT) throw IOException(tr("This download needs a newer version of the app"))
        val id = manifest.getString("id")
        // A language this app doesn't know yet is described by the pack itself.
        val fresh: Known? = if (known.any { it.id == id }) null
            else described["lang/$id/language.json"]?.let {
                runCatching { languageFrom(id, JSONObject(it.decodeToString())) }.getOrNull()
            }
        // An id the app already knows always uses its own description; a description inside the
        // pack is used only for a new language.
        val pack = known.firstOrNull { it.id == id } ?: fresh
            ?: throw IOException(tr("This download needs a newer version of the app"))
        // This is checked after the signature, so a signed pack with another id is still refused
        // when [expect] is given.
        if (expect != null && id != expect) throw IOException(tr("The download was the wrong one. Try again"))
        val files = manifest.getJSONObject("files")
        // Only relative paths inside the pack's own folders are accepted.
        val wanted = mutableMapOf<String, String>()
        files.keys().forEach { k ->
            if (k.contains("..") || k.startsWith("/") || k.contains('\\') || pack.folders.none { k.startsWith(it) }) {
                throw IOException(tr("This download is damaged"))
            }
            wanted[k] = files.getString(k)
        }
        // The name starts with a dot, so discover() never takes a half-made install for a pack.
        val tmp = ctx.filesDir.resolve("packs").resolve(".installing-$id")
        tmp.deleteRecursively()
        tmp.mkdirs()
        try {
            Zip.readFile(file) { name, isDir, data ->
                // Only files listed in the manifest are unpacked, and each must match its hash.
                val hash = wanted.remove(name)
                if (!isDir && hash != null) {
                    val dest = tmp.resolve(name)
                    dest.parent?.mkdirs()
                    val h = HashingSink.sha256(fs.sink(dest))
                    h.buffer().use { it.writeAll(data) }
                    // The hash is taken while the file is written. A mismatch leaves the file in
                    // tmp, and the finally block removes it.
                    if (h.hash.hex() != hash) throw IOException(tr("This download is damaged ({0})", name))
                }
                true
            }
            // Any manifest file that no zip entry supplied is left in `wanted`.
            if (wanted.isNotEmpty()) throw IOException(tr("This download is incomplete"))
            // This is written from the verified bytes, so installed() reads the signed version.
            tmp.resolve("pack.json").writeText(m.decodeToString())
            val dest = dir(ctx, id)
            dest.deleteRecursively()
            // Cleared here so the removed edition's cached version isn't used.
            forget(ctx, id)
            if (!tmp.renameTo(dest)) throw IOException(tr("Couldn't install the download"))
            dest.excludeFromBackup()
        } finally {
            tmp.deleteRecursively()
            // Cleared again after the swap, so a version cached in between is read afresh.
            forget(ctx, id)
        }
        // This must come before known(id) below, which throws for an id that isn't in [known].
        if (fresh != null) learn(listOf(fresh))
        if (id == COMMENTARIES) Commentaries.packChanged()
        if (known(id).language) LangDbs.packChanged()
        if (known(id).language) activate(ctx, id)
        return id
    }

    /** A pack manifest (pack.json): the files and their hashes, sorted by path. */
    fun manifest(id: String, version: Int, files: Map<String, String>): String =
        JSONObject()
            .put("format", FORMAT).put("id", id).put("version", version)
            .put("files", JSONObject().also { obj -> files.entries.sortedBy { it.key }.forEach { obj.put(it.key, it.value) } })
            .toString()

    /** The download index as JSON. */
    fun index(packs: List<Listed>): String =
        JSONObject()
            .put("packs", JSONArray().also { a ->
                packs.forEach { p ->
                    a.put(JSONObject().put("id", p.id).put("version", p.version)
                        .put("format", p.format).put("size", p.size).put("sha256", p.sha256)
                        .put("file", p.file).put("notes", p.notes))
                }
            })
            .toString()

    /** The size of a file, or of everything in a folder. */
    private fun Path.sizeOnDevice(): Long =
        if (isFile()) length() else listFiles()?.sumOf { it.sizeOnDevice() } ?: 0

    /**
     * A pack the app knows of.
     *
     * @property folders The path prefixes this pack supplies.
     * @property probe A file whose presence in the assets shows the pack is built in.
     * @property sizeMb The approximate download size in megabytes.
     */
    class Known(
        val id: String, val titleEn: String, val aboutEn: String,
        val folders: List<String>, val probe: String, val sizeMb: Int,
        val taglineEn: String? = null,
        val contentsEn: String? = null,
        /** The address of the language's banner image on [site]. */
        val banner: String? = null,
        val choose: String? = null,
    ) {
        /** A language pack is one with files under `lang/`. */
        val language get() = folders.any { it.startsWith("lang/") }

        /** The title and description, translated. */
        val title get() = tr(titleEn)
        val about get() = tr(aboutEn)
    }
}
