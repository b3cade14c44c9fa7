/*
 * Computes a running CRC-32 by folding each byte through a table built once, and counts the bytes
 * fed in.
 */
package com.tortabex.app.platform

/** Pure-Kotlin CRC-32 over bytes. */
class Crc32 {
    private var crc = 0xFFFFFFFF.toInt()
    var length: Long = 0L
        private set

    fun update(b: ByteArray) {
        var c = crc
        for (x in b) {
            c = TABLE[(c xor x.toInt()) and 0xFF] xor (c ushr 8)
        }
        crc = c
        length += b.size
    }

    /**
     * Inverting on read leaves the register intact, so updates may continue.
     */
    val value: Int get() = crc.inv()

    private companion object {
        val TABLE = IntArray(256) { n ->
            var c = n
            repeat(8) { c = if (c and 1 != 0) 0xEDB88320.toInt() xor (c ushr 1) else (c ushr 1) }
            c
        }
    }
}
