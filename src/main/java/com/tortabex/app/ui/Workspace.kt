package com.tortabex.app.ui

import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.JSONObject

/** A saved arrangement, stored as its tab list. */
class Workspace(
    val name: String,
    /** Saved tabs as a JSON array of tab objects. */
    private val tabsJson: String,
    /** Index of the active tab. */
    val active: Int
) {
    fun toJson(): String = JSONObject().put("tabs", JSONArray(tabsJson)).put("active", active).toString()

    fun tabs(place: (Int, Int, String) -> Triple<Int, Int, String>): List<TabState> =
        TabState.listFromJson(tabsJson, place) ?: emptyList()

    companion object {
        // Malformed or incomplete JSON yields null instead of throwing.
        fun fromJson(name: String, json: String): Workspace? = runCatching {
            val o = JSONObject(json)
            if (o.has("tabs")) {
                Workspace(name, o.getJSONArray("tabs").toString(), o.optInt("active"))
            } else {
                // Older format without tabs: migrate its panels into tabs.
                val p = o.getJSONArray("panels")
                val pane = PaneKind.entries.firstOrNull { it.name == o.optString("pane") }
                val w = o.optJSONArray("weights")
                fun panelJson(i: Int) = p.getJSONObject(i).let {
                    JSONObject().put("b", it.getInt("b")).put("c", it.getInt("c")).put("v", it.getString("v"))
                }
                val tabs = JSONArray()
                tabs.put(JSONObject().apply {
                    val arr = JSONArray()
                    // The first tab keeps at most two panels; a third moves to a second tab and
                    // any beyond it are dropped.
                    for (i in 0 until minOf(p.length(), 2)) arr.put(panelJson(i))
                    put("panels", arr)
                    // linked only applies with at least two panels
                    put("linked", o.optBoolean("linked") && p.length() >= 2)
                    // keep the split ratio from the old weights
                    if (w != null && w.length() >= 2)
                        // Share of the first panel, e.g. weights 3 and 1 give 0.75.
                        put("split", w.getDouble(0) / (w.getDouble(0) + w.getDouble(1)))
                    // with a single panel, the open study goes into the first tab
                    if (pane != null && p.length() == 1) put("studies", JSONArray().put(pane.name))
                })
                // The second tab takes the third panel if there was one, else panel 0 again, and
                // carries the open study whenever more than one panel existed.
                if (p.length() > 2 || (pane != null && p.length() > 1)) {
                    tabs.put(JSONObject().apply {
                        put("panels", JSONArray().put(panelJson(if (p.length() > 2) 2 else 0)))
                        if (pane != null && p.length() > 1) put("studies", JSONArray().put(pane.name))
                    })
                }
                // A migrated layout always opens on its first tab.
                Workspace(name, tabs.toString(), 0)
            }
        }.getOrNull()
    }
}
