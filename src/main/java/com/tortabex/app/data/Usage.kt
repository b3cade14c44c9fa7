package com.tortabex.app.data

import com.tortabex.app.AppConfig
import com.tortabex.app.ui.Lang
import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.JSONObject
import com.tortabex.app.platform.Prefs
import com.tortabex.app.platform.httpRequest
import com.tortabex.app.platform.nowMillis
import com.tortabex.app.platform.randomHex
import com.tortabex.app.platformName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Anonymous usage stats sent to Mixpanel.
 *
 * Privacy contract:
 *  - opt-out (the usageStats pref, see setEnabled);
 *  - no IP forwarding (ip=0 on the track URL);
 *  - the only identifier is a random install id.
 *
 * Events are batched into one array in Prefs and flushed in a single
 * request a minute later (or 5s after "App opened"). The queue is capped
 * at 200, and at most 30 events are queued per day.
 */
object Usage {
    private const val URL = "https://api.mixpanel.com/track?ip=0"
    private const val TOKEN = "YOUR_MIXPANEL_TOKEN"
    const val DAILY_LIMIT = 30
    const val QUEUE_LIMIT = 200
    private const val DAY = 86_400_000L

    // Set by start().
    private var prefs: Prefs? = null

    // Sending runs on a single IO thread, outside the UI's composition scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var sending: Job? = null

    // Replaceable transport; returns true when the batch was accepted.
    var post: (String) -> Boolean = { body ->
        httpRequest(System.getProperty("usage.url") ?: URL, "POST", // the property points it at a stand-in
            mapOf("Content-Type" to "application/json"),
            body.encodeToByteArray()).status in 200..299
    }

    private var sentDay = -1L
    private val sentToday = HashSet<String>()

    /**
     * False until start() has provided prefs.
     */
    val enabled get() = prefs?.getBoolean("usageStats", true) ?: false

    /** Once per process start: makes sure an install id exists, flushes anything waiting. */
    fun start(prefs: Prefs) {
        this.prefs = prefs
        sentDay = -1
        sentToday.clear()
        if (!prefs.contains("usageId")) {
            prefs.edit { putString("usageId", randomHex(32)) }
        }
        sendSoon(0)
    }

    fun setEnabled(on: Boolean) {
        val p = prefs ?: return
        p.edit(true) {
            putBoolean("usageStats", on)
            if (!on) remove("usageQueue") // turning off purges anything waiting
        }
    }

    /** Once per day per feature. */
    fun feature(feature: String) {
        val p = prefs ?: return
        // Whole days since the epoch, so the day rolls over at UTC midnight.
        val today = nowMillis() / DAY
        // The in-memory set is only a shortcut that avoids reading prefs; the stored list is the
        // one that decides.
        if (today == sentDay && feature in sentToday) return
        if (today != sentDay) { sentDay = today; sentToday.clear() }
        sentToday.add(feature)
        // Stored as "day:feature,feature", for example "20000:search,notes", so the once-a-day
        // rule survives a restart.
        val stored = (p.getString("usageFeatures", "") ?: "").split(":", limit = 2)
        val storedDay = stored[0]
        val storedList = stored.getOrNull(1) ?: ""
        val seen = if (storedDay == today.toString())
            storedList.split(",").filter { it.isNotEmpty() }
        else emptyList()
        if (feature in seen) return
        p.edit {
            putString("usageFeatures", "$today:" + (seen + feature).joinToString(","))
        }
        event("Feature used", mapOf("feature" to feature))
    }

    /** Queue one event. Synchronous and cheap — a dead connection can't slow typing. */
    fun event(name: String, props: Map<String, Any> = emptyMap()) {
        val p = prefs ?: return
        if (!AppConfig.usageStats || !enabled) return
        val now = nowMillis()
        val today = now / DAY
        // A stored day other than today means the count starts again from zero.
        val usedToday = if (p.getLong("usageDay", -1L) == today) p.getInt("usageCount", 0) else 0
        // Counted when queued.
        if (usedToday >= DAILY_LIMIT) return
        val e = JSONObject().put("event", name)
        val pr = JSONObject()
            .put("token", TOKEN)
            .put("distinct_id", p.getString("usageId", "") ?: "")
            .put("time", now)
            .put("\$insert_id", randomHex(16))
            .put("\$os", platformName)
            .put("\$app_version_string", AppConfig.versionName)
            .put("platform", platformName)
            .put("app_language", Lang.code)
        for ((k, v) in props) pr.put(k, v)
        e.put("properties", pr)
        // The flush rewrites the queue on its own thread; the lock keeps either from losing the
        // other's change.
        synchronized(this) {
            val queue = queue(p)
            queue.put(e)
            // Cap the backlog: keep only the newest QUEUE_LIMIT events.
            val shifted = maxOf(0, queue.length() - QUEUE_LIMIT)
            val q = JSONArray()
            for (i in shifted until queue.length()) q.put(queue.get(i))
            p.edit {
                putLong("usageDay", today)
                putInt("usageCount", usedToday + 1)
                putString("usageQueue", q.toString())
            }
        }
        sendSoon(if (name == "App opened") 5_000 else 60_000)
    }

    /** The events currently waiting for the next flush (empty before start). */
    fun waiting(): JSONArray = prefs?.let { queue(it) } ?: JSONArray()

    private fun queue(p: Prefs): JSONArray = runCatching {
        JSONArray(p.getString("usageQueue", "[]") ?: "[]")
    }.getOrDefault(JSONArray())

    private fun sendSoon(ms: Long) {
        if (!AppConfig.usageStats) return
        // Only one send is ever pending, so a later event with a shorter delay does not pull a
        // waiting flush earlier.
        if (sending?.isActive == true) return
        sending = scope.launch {
            delay(ms)
            val p = prefs ?: return@launch
            if (!enabled) return@launch
            val q = queue(p)
            if (q.length() == 0) return@launch
            // At most 50 events per request — take the oldest.
            val batch = JSONArray()
            // For example, 120 queued events go out as 50, 50 and 20, about a second apart.
            for (i in 0 until minOf(50, q.length())) batch.put(q.get(i))
            // Only drop what was actually sent — anything that arrived
            // while the request was in flight must survive to the next flush.
            val delivered = runCatching { post(batch.toString()) }.getOrDefault(false)
            if (!delivered) return@launch // keep the queue, try again next flush
            val left = JSONArray()
            synchronized(this@Usage) {
                val current = queue(p)
                // Keeps the entries of the freshly re-read queue that were not just posted: events
                // appended during the request stay, and so do unsent ones when the cap shifted it.
                val sent = (0 until batch.length()).mapTo(HashSet()) { batch.get(it).toString() }
                for (i in 0 until current.length()) if (current.get(i).toString() !in sent) left.put(current.get(i))
                p.edit { putString("usageQueue", left.toString()) }
            }
            if (left.length() > 0) {
                // More waiting: send the next batch a second later.
                sending = null // let the recursive sendSoon schedule the next batch
                sendSoon(1_000)
            }
        }
    }
}
