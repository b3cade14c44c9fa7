package com.tortabex.app.platform

/**
 * A `HashMap` whose operations each run inside a `synchronized` block over
 * one private lock.
 */
class SyncMap<K, V> {
    private val lock = Any()
    private val map = HashMap<K, V>()

    /**
     * Each call locks on its own, so a get followed by a set is not atomic.
     */
    fun get(key: K): V? = synchronized(lock) { map[key] }
    operator fun set(key: K, value: V) { synchronized(lock) { map[key] = value } }
    fun remove(key: K): V? = synchronized(lock) { map.remove(key) }
    fun clear() { synchronized(lock) { map.clear() } }
}
