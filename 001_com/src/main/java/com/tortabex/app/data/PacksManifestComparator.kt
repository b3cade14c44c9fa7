package com.tortabex.app.data

import kotlin.comparisons.compareValues

/**
 * Orders manifest entries by key alone; the PackFile values are ignored.
 */
private class PacksManifestComparator : Comparator<Map.Entry<String, PackFile>> {
    override fun compare(a: Map.Entry<String, PackFile>, b: Map.Entry<String, PackFile>) = compareValues(a.key, b.key)
}
