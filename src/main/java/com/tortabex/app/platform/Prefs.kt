/*
 * Declares a key-value preference store with typed getters that each take a default, plus a
 * snapshot from getAll.
 */
package com.tortabex.app.platform

/**
 * Key-value preferences, modeled on android.content.SharedPreferences.
 */
interface Prefs {
    fun getString(key: String, default: String?): String?
    fun getInt(key: String, default: Int): Int
    fun getLong(key: String, default: Long): Long
    fun getFloat(key: String, default: Float): Float
    fun getBoolean(key: String, default: Boolean): Boolean
    fun getStringSet(key: String, default: Set<String>?): Set<String>?
    fun contains(key: String): Boolean
    /** Snapshot of every entry. */
    fun getAll(): Map<String, Any?>

    /**
     * Writes go through the block run against an Editor, with a commit flag that is false by
     * default.
     */
    fun edit(commit: Boolean = false, block: Editor.() -> Unit)

    /**
     * Each put, remove and clear returns the Editor, so calls can be chained.
     */
    interface Editor {
        fun putString(key: String, value: String?): Editor
        fun putInt(key: String, value: Int): Editor
        fun putLong(key: String, value: Long): Editor
        fun putFloat(key: String, value: Float): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        fun putStringSet(key: String, value: Set<String>?): Editor
        fun remove(key: String): Editor
        fun clear(): Editor
    }
}
