/*
 * Stand-in for the outside servers the program talks to, for running and testing on this
 * machine: one small HTTP server on a loopback port. Each service it stands in for adds its
 * handlers in its own file here, named in [services]. Start it with
 *   mvn -B -q compile exec:exec -Dmain.class=standin.StandInKt [-Dexec.args=...]
 * (see README.md), or from a test with [start].
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** What a service needs to set itself up: the server to add handlers to, and a folder for its files. */
class StandIn(val server: HttpServer, val dir: File) {
    val base: String get() = "http://127.0.0.1:${server.address.port}"
}

/** The services the stand-in answers for, each set up by a function in its own file here. */
val services: List<(StandIn) -> Unit> = listOf(
    ::drive,
    ::packs,
    ::updates,
    ::onlineBibles,
    ::chat,
)

/** Starts the stand-in on [port] (0 picks a free one), keeping its files under [dir]. */
fun start(port: Int, dir: File): StandIn {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val standIn = StandIn(server, dir.also { it.mkdirs() })
    services.forEach { it(standIn) }
    server.start()
    return standIn
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val dir = File(args.getOrNull(1) ?: "target/standin")
    val s = start(port, dir)
    println("Stand-in servers at ${s.base}, files in ${dir.absolutePath}")
}
