package com.tortabex.app.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okio.Path

/**
 * [Prefs] persisted as one JSON file through okio. Reads are synchronous from an in-memory
 * map loaded at construction; writes go to a background dispatcher off the UI thread unless
 * `now` is set. [flush] drains the still-queued async writes.
 */
class FilePrefs(private val file: Path) : Prefs {

    private val lock = Any()
    private val map = mutableMapOf<String, Any?>()

    init {
        // A missing or unparsable file, or a root that is not an object, leaves the map empty.
        runCatching {
            val obj = Json.parseToJsonElement(file.readText()) as JsonObject
            obj.forEach { (k, v) -> map[k] = fromJson(v) }
        }
    }

    private fun fromJson(v: JsonElement): Any? = when (v) {
        is JsonArray -> v.map { (it as JsonPrimitive).content }.toSet()
        is JsonPrimitive -> when {
            // Quoted values stay strings, so "true" is not read as a Boolean. Other primitives try
            // Boolean, then Long, then Double, so 3 becomes Long and 2.5 becomes Double.
            v.isString -> v.content
            else -> v.booleanOrNull ?: v.longOrNull ?: v.doubleOrNull
        }
        else -> null
    }

    private fun get(key: String): Any? = synchronized(lock) { map[key] }

    override fun getString(key: String, defaultValue: String?) =
        get(key) as? String ?: defaultValue

    override fun getInt(key: String, defaultValue: Int) =
        (get(key) as? Number)?.toInt() ?: defaultValue

    override fun getLong(key: String, defaultValue: Long) =
        (get(key) as? Number)?.toLong() ?: defaultValue

    override fun getFloat(key: String, defaultValue: Float) =
        (get(key) as? Number)?.toFloat() ?: defaultValue

    override fun getBoolean(key: String, defaultValue: Boolean) =
        get(key) as? Boolean ?: defaultValue

    override fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? {
        @Suppress("UNCHECKED_CAST")
        return get(key) as? Set<String> ?: defaultValue
    }

    override fun contains(key: String) = synchronized(lock) { map.containsKey(key) }

    override fun getAll(): Map<String, Any?> = synchronized(lock) { map.toMap() }

    override fun edit(now: Boolean, block: (Prefs.Editor) -> Unit) {
        // Record the edits as change-closures, apply them to the map and serialise under the
        // same lock, so concurrent editors can't clobber each other between putting and the
        // snapshot that gets written.
        val changes = mutableListOf<(MutableMap<String, Any?>) -> Unit>()
        block(object : Prefs.Editor {
            override fun putString(key: String, value: String?) = apply {
                changes += { it[key] = value }
            }
            override fun putInt(key: String, value: Int) = apply {
                // Ints are stored as Long because a reload parses whole numbers with longOrNull,
                // so values keep the same type before and after a restart.
                changes += { it[key] = value.toLong() }
            }
            override fun putLong(key: String, value: Long) = apply {
                changes += { it[key] = value }
            }
            override fun putFloat(key: String, value: Float) = apply {
                // Stored as Double to match the type doubleOrNull gives on reload.
                changes += { it[key] = value.toDouble() }
            }
            override fun putBoolean(key: String, value: Boolean) = apply {
                changes += { it[key] = value }
            }
            override fun putStringSet(key: String, value: Set<String>?) = apply {
                // The set is copied, so later changes to the caller's set do not reach the stored
                // value.
                changes += { it[key] = value?.toSet() }
            }
            override fun remove(key: String) = apply { changes += { it.remove(key) } }
            // A clear runs before every other change of the same edit.
            override fun clear() = apply { changes.add(0) { it.clear() } }
        })
        val snapshot: Long
        val json = synchronized(lock) {
            changes.forEach { it(map) }
            // Dropping null entries makes putString or putStringSet with null act as a remove, so
            // the file never stores JSON nulls.
            map.entries.removeAll { it.value == null }
            snapshot = ++version
            JsonObject(map.mapValues { (_, v) ->
                when (v) {
                    is Set<*> -> JsonArray(v.map { JsonPrimitive(it.toString()) })
                    is Boolean -> JsonPrimitive(v)
                    is Number -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                }
            }).toString()
        }
        if (now) write(json, snapshot) else writer.launch { write(json, snapshot) }
    }

    private fun write(json: String, snapshot: Long) = synchronized(writeLock) {
        // A snapshot older than the one on disk (a queued write behind an immediate one) is skipped.
        if (snapshot < written) return@synchronized
        written = snapshot
        file.parent?.let { fs.createDirectories(it) }
        // Writing to a sibling file and then moving it over the target means a crash mid-write
        // leaves the previous file whole.
        val tmp = file.parent!!.resolve(file.name + ".new")
        tmp.writeText(json)
        fs.atomicMove(tmp, file)
    }

    companion object {
        /** Background queue for best-effort persistence off the UI thread. */
        private val writer = CoroutineScope(
            SupervisorJob() + Dispatchers.IO.limitedParallelism(1),
        )

        /** Waits out the async queue. */
        suspend fun flush() {
            // The writer runs one task at a time in launch order, so this empty job finishes only
            // after every write queued before it.
            writer.launch { }.join()
        }
    }
    private val writeLock = Any() // write() runs on two dispatchers (sync edit + writer queue)
    private var version = 0L // the last snapshot taken, under lock
    private var written = 0L // the snapshot on disk, under writeLock
}
