package com.tortabex.app.platform

import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.Inflater
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.DeflaterSink
import okio.InflaterSource
import okio.Path
import okio.Sink
import okio.Source
import okio.Timeout
import okio.buffer

/**
 * Minimal ZIP reader and writer.
 *
 * Writing uses deflate; reading accepts stored (0) and deflate (8).
 * Not supported: zip64, encryption, archives spanning several files.
 */
object Zip {

    /** Random-access source of known size. */
    interface At {
        val size: Long
        /** New source reading from [offset]. The caller closes it. */
        fun at(offset: Long): BufferedSource
    }

    // --- Writing

    class Writer(
        private val sink: BufferedSink,
        /** Deflate level, 0–9. */
        private val level: Int = 6,
    ) {
        /**
         * offset counts every byte written to sink. Local header offsets and the directory start
         * are taken from it.
         */
        private val entries = mutableListOf<Entry>()
        private var offset = 0L

        /** Adds an entry whose content [write] writes into the sink it is handed. */
        fun putEntry(name: String, write: (BufferedSink) -> Unit) {
            val nameBytes = name.encodeToByteArray()
            val headerAt = offset
            // Flags 0x0808: data descriptor follows the content, names are UTF-8.
            header(LOCAL, nameBytes, crc = 0, compressed = 0, size = 0, 0x0808, DEFLATE, local = true)

            val counting = CountingSink(sink)
            val crc = Crc32()
            // nowrap gives raw deflate with no zlib header or trailer, which is the form ZIP
            // stores.
            val deflate = Deflater(level, /* nowrap = */ true)
            // Bytes go CrcSink, then DeflaterSink, then CountingSink. So crc.length is the
            // uncompressed size and counting.count is the compressed size.
            val target = CrcSink(DeflaterSink(counting, deflate), crc).buffer()
            // Closing target finishes the deflate stream. CountingSink.close only flushes, so the
            // archive sink stays open. counting.count is final only after this line.
            target.use { write(it) }
            offset += counting.count

            // CRC and sizes are only known now, so they follow in the data descriptor.
            sink.writeIntLe(DESCRIPTOR)
            sink.writeIntLe(crc.value)
            sink.writeIntLe(counting.count.toInt())
            sink.writeIntLe(crc.length.toInt())
            // Signature, CRC and two sizes, 4 bytes each.
            offset += 16

            entries += Entry(nameBytes, headerAt, crc.value, counting.count, crc.length, DEFLATE)
        }

        fun putEntry(name: String, bytes: ByteArray) {
            putEntry(name) { it.write(bytes) }
        }

        fun putEntry(name: String, from: Source) {
            from.use { source -> putEntry(name) { it.writeAll(source) } }
        }

        fun finish() {
            val dirStart = offset
            for (entry in entries)
                header(
                    CENTRAL, entry.name, crc = entry.crc, compressed = entry.compressed, size = entry.size,
                    flags = 0x0808, method = entry.method, local = false, localHeaderOffset = entry.offset,
                )
            val dirSize = offset - dirStart

            sink.writeIntLe(END)
            sink.writeShortLe(0) // number of this disk
            sink.writeShortLe(0) // disk where the directory starts
            sink.writeShortLe(entries.size) // entries on this disk
            sink.writeShortLe(entries.size) // entries in total
            sink.writeIntLe(dirSize.toInt())
            sink.writeIntLe(dirStart.toInt())
            sink.writeShortLe(0) // no archive comment
            sink.flush()
        }

        private fun header(
            signature: Int, name: ByteArray, crc: Int, compressed: Long, size: Long,
            flags: Int, method: Int, local: Boolean, localHeaderOffset: Long = 0,
        ) {
            sink.writeIntLe(signature)
            // Only the central header has "version made by" before "version needed".
            if (!local) sink.writeShortLe(VERSION)
            sink.writeShortLe(VERSION)
            sink.writeShortLe(flags)
            sink.writeShortLe(method)
            sink.writeIntLe(DOS_1980)
            sink.writeIntLe(crc)
            sink.writeIntLe(compressed.toInt())
            sink.writeIntLe(size.toInt())
            sink.writeShortLe(name.size)
            sink.writeShortLe(0) // extra field
            // Fixed local header size: 4+2+2+2+4+4+4+4+2+2 = 30 bytes. The central header adds
            // version-made-by, comment length, disk, internal and external attributes and offset,
            // for 46.
            var written = 30 + name.size
            if (!local) {
                sink.writeShortLe(0) // file comment
                sink.writeShortLe(0) // disk number of the file
                sink.writeShortLe(0) // internal file attributes
                sink.writeIntLe(0)   // external file attributes
                sink.writeIntLe(localHeaderOffset.toInt())
                written = 46 + name.size
            }
            sink.write(name)
            offset += written
        }

        private class Entry(
            val name: ByteArray,
            val offset: Long,
            val crc: Int,
            val compressed: Long,
            val size: Long,
            val method: Int,
        )

        private companion object {
            // 1980-01-01, the zeroth day of MS-DOS time.
            const val DOS_1980 = 2162688
        }
    }

    // --- Reading

    /** Reads a zip file, stopping as soon as [onEntry] says so (`false`). */
    fun readFile(path: Path, onEntry: (name: String, isDirectory: Boolean, content: BufferedSource) -> Boolean) =
        fs.openReadOnly(path).use { handle ->
            read(object : At {
                override val size: Long get() = handle.size()
                override fun at(offset: Long): BufferedSource = handle.source(offset).buffer()
            }, onEntry)
        }

    /** Reads a zip held in memory. */
    fun readBytes(bytes: ByteArray, onEntry: (name: String, isDirectory: Boolean, content: BufferedSource) -> Boolean) =
        read(object : At {
            override val size: Long get() = bytes.size.toLong()
            override fun at(offset: Long): BufferedSource =
                Buffer().write(bytes, offset.toInt(), bytes.size - offset.toInt())
        }, onEntry)

    private fun read(zip: At, onEntry: (String, Boolean, BufferedSource) -> Boolean) {
        class ReadEntry(val name: String, val method: Int, val compressed: Long, val headerAt: Long)

        // End of central directory lies within the last 22 bytes plus at most 64 KB of archive comment.
        val tail = minOf(zip.size, 22L + 65_535L)
        val end = zip.at(zip.size - tail).use { it.readByteArray(tail) }
        var endAt = end.size - 22
        // The search starts at size-22, the latest place a 22-byte record fits, and goes backward.
        // The record nearest the end wins. An input shorter than 22 bytes gives endAt < 0.
        while (endAt >= 0 && end.intAt(endAt) != END) endAt--
        if (endAt < 0) throw IOException("Not a zip file")

        // The total entry count sits at offset 10 of the record and the directory offset at 16.
        // Both are unsigned little-endian.
        val entryCount = (end[endAt + 10].toInt() and 0xFF) or ((end[endAt + 11].toInt() and 0xFF) shl 8)
        val directoryAt = end.intAt(endAt + 16).toLong() and 0xFFFF_FFFFL

        val entries = mutableListOf<ReadEntry>()
        zip.at(directoryAt).use { directory ->
            for (@Suppress("unused") i in 0 until entryCount) {
                val signature = directory.readIntLe()
                if (signature != CENTRAL) throw IOException("Damaged zip directory")
                directory.skip(6) // version made by, version needed, flags
                val method = directory.readShortLe().toInt() and 0xFFFF
                directory.skip(8) // time, date, crc
                // Sizes come from the directory because a local header written with flag 0x08, as
                // Writer does, holds zeros there.
                val compressed = directory.readIntLe().toLong() and 0xFFFF_FFFFL
                directory.skip(4) // uncompressed size
                val nameLength = directory.readShortLe().toInt() and 0xFFFF
                val extraLength = directory.readShortLe().toInt() and 0xFFFF
                val commentLength = directory.readShortLe().toInt() and 0xFFFF
                directory.skip(8) // disk, attributes
                val headerAt = directory.readIntLe().toLong() and 0xFFFF_FFFFL
                entries += ReadEntry(
                    name = directory.readUtf8(nameLength.toLong()),
                    method = method,
                    compressed = compressed,
                    headerAt = headerAt,
                )
                directory.skip((extraLength + commentLength).toLong())
            }
        }

        for (entry in entries) {
            val proceed = zip.at(entry.headerAt).use { header ->
                val signature = header.readIntLe()
                if (signature != LOCAL) throw IOException("Damaged zip entry ${entry.name}")
                // Skips version, flags, method, time, date, CRC and both sizes: 2+2+2+2+2+4+4+4 =
                // 22.
                header.skip(22) // everything we already know from the directory
                val nameLength = header.readShortLe().toInt() and 0xFFFF
                val extraLength = header.readShortLe().toInt() and 0xFFFF
                header.skip((nameLength + extraLength).toLong())

                // The limit stops reading at the entry's end, before any data descriptor or the
                // next header. close() is a no-op, so header is closed only by its use block.
                val raw = LimitedSource(header, entry.compressed)
                val content: Source = when (entry.method) {
                    STORED -> raw
                    DEFLATE -> InflaterSource(raw.buffer(), Inflater(/* nowrap = */ true))
                    else -> throw IOException("Unsupported zip compression ${entry.method} in ${entry.name}")
                }
                // content reads from header, which closes when this block ends. onEntry must
                // finish reading before it returns.
                content.buffer().use { buffered ->
                    onEntry(entry.name, entry.name.endsWith("/"), buffered)
                }
            }
            // The remaining entries are never opened.
            if (!proceed) return
        }
    }

    private class LimitedSource(private val source: BufferedSource, private var left: Long) : Source {
        override fun read(sink: Buffer, byteCount: Long): Long {
            if (left <= 0) return -1
            val read = source.read(sink, minOf(byteCount, left))
            // On -1 from an exhausted source, left stays unchanged and -1 is passed on.
            if (read > 0) left -= read
            return read
        }

        override fun close() {}
        override fun timeout(): Timeout = source.timeout()
    }

    private fun ByteArray.intAt(i: Int) =
        (this[i].toInt() and 0xFF) or
        ((this[i + 1].toInt() and 0xFF) shl 8) or
        ((this[i + 2].toInt() and 0xFF) shl 16) or
        ((this[i + 3].toInt() and 0xFF) shl 24)

    private const val VERSION = 20
    private const val STORED = 0
    private const val DEFLATE = 8

    private const val LOCAL = 0x04034b50
    private const val CENTRAL = 0x02014b50
    private const val END = 0x06054b50
    private const val DESCRIPTOR = 0x08074b50

    private class CountingSink(private val delegate: Sink) : Sink {
        var count = 0L
        override fun write(source: Buffer, byteCount: Long) {
            count += byteCount
            delegate.write(source, byteCount)
        }

        override fun flush() = delegate.flush()
        override fun timeout(): Timeout = delegate.timeout()
        override fun close() = flush() // The wrapped file outlives the entry.
    }

    /**
     * CRC right beside the write: the bytes pass through here both on their way
     * to the zip and into the per-entry checksum.
     */
    private class CrcSink(private val delegate: Sink, private val crc: Crc32) : Sink {
        override fun write(source: Buffer, byteCount: Long) {
            // peek() leaves the bytes in source for the delegate. This sink sits ahead of the
            // DeflaterSink, so the CRC covers the uncompressed content.
            crc.update(source.peek().readByteArray(byteCount))
            delegate.write(source, byteCount)
        }

        override fun flush() = delegate.flush()
        override fun timeout(): Timeout = delegate.timeout()
        override fun close() = delegate.close()
    }
}
