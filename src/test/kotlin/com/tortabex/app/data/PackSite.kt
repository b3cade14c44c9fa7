package com.tortabex.app.data

import java.io.File
import java.nio.file.Files
import standin.packsPublicKey
import standin.start

/**
 * The stand-in pack site on a free loopback port, serving one pack per entry of [packs] (its id to
 * its files by path), with the program pointed at it until [close].
 */
internal class PackSite(packs: Map<String, Map<String, ByteArray>>) : AutoCloseable {
    val dir: File = Files.createTempDirectory("standin").toFile()

    init {
        for ((id, files) in packs) for ((path, bytes) in files) {
            File(dir, "packs/src/$id/$path").apply { parentFile.mkdirs() }.writeBytes(bytes)
        }
    }

    private val standIn = start(0, dir).also { Packs.site = it.base + "/packs/" }

    /** The key the stand-in signs with. */
    val key: ByteArray get() = packsPublicKey(standIn)

    /** A pack file as the site serves it. */
    fun file(name: String) = File(dir, "packs/site/$name")

    override fun close() {
        standIn.server.stop(0)
        Packs.site = Packs.SITE
    }
}
