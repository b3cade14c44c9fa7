package com.tortabex.app.platform

/**
 * A [MutableSet] backed by a `HashSet`, each operation running inside a
 * `synchronized` block over one private lock, like [SyncMap].
 */
class SyncSet<T> : MutableSet<T> {
    private val lock = Any()
    private val set = HashSet<T>()

    override val size: Int get() = synchronized(lock) { set.size }

    /**
     * Each call locks separately, so isEmpty followed by iterator is not one atomic step.
     */
    override fun isEmpty(): Boolean =
        synchronized(lock) { set.isEmpty() }

    override fun contains(element: T): Boolean =
        synchronized(lock) { set.contains(element) }

    override fun containsAll(elements: Collection<T>): Boolean =
        synchronized(lock) { set.containsAll(elements) }

    override fun add(element: T): Boolean =
        synchronized(lock) { set.add(element) }

    override fun addAll(elements: Collection<T>): Boolean =
        synchronized(lock) { set.addAll(elements) }

    override fun remove(element: T): Boolean =
        synchronized(lock) { set.remove(element) }

    /**
     * Copying elements first snapshots them, so a changing argument, or this set itself, is read
     * once.
     */
    override fun removeAll(elements: Collection<T>): Boolean =
        synchronized(lock) { set.removeAll(elements.toSet()) }

    override fun retainAll(elements: Collection<T>): Boolean =
        synchronized(lock) { set.retainAll(elements.toSet()) }

    override fun clear() = synchronized(lock) { set.clear() }

    /**
     * Removing through this iterator changes only the copy, not the set, and later set changes are
     * not seen.
     */
    override fun iterator(): MutableIterator<T> = synchronized(lock) {
        // Iterate over a snapshot copy so the lock is not held while iterating.
        set.toMutableList()
    }.iterator()
}
