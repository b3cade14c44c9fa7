package com.tortabex.app.platform

import java.io.FileNotFoundException
import okio.Source
import okio.source

/**
 * Assets read from the `assets/` folder on the classpath. Listing works off the
 * `assets/index.txt` file, one path per line.
 */
object ResourceAssets : Assets {
    private val loader: ClassLoader = ResourceAssets::class.java.classLoader
    /**
     * Read once, on first use. If index.txt is missing, every listing comes back empty.
     */
    private val index: List<String> by lazy {
        loader.getResourceAsStream("assets/index.txt")?.bufferedReader()?.readLines()?.filter { it.isNotBlank() }
            ?: emptyList()
    }

    /**
     * A missing asset throws FileNotFoundException instead of returning null.
     */
    override fun open(path: String): Source = loader.getResourceAsStream("assets/$path")?.source()
        ?: throw FileNotFoundException(path)

    override fun list(path: String): List<String> {
        // Lists only immediate children. With "a/b/c.txt" indexed, list("a") gives "b", and an
        // empty path lists top-level names.
        val prefix = if (path.isEmpty()) "" else path.trimEnd('/') + "/"
        return index.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).substringBefore('/') }.distinct()
    }
}
