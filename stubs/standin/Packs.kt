/*
 * The pack download site: `/packs/index.json`, the pack files (answering HTTP ranges) and the
 * banners the index's language descriptions name. At start it builds one pack from each folder
 * under `<dir>/packs/src/` (or, when there is none, under `stubs/standin/packs/`): the folder is
 * named by the pack's id and holds the files at the paths the pack installs them to, plus an
 * optional `pack.properties` (`version`, default 1; `notes`) and `banner.png`, which stay out of
 * the pack. Each pack.json is signed with the stand-in's own Ed25519 key (`<dir>/packs/key`,
 * made on first start; the raw public key is [packsPublicKey]), which the program does not believe.
 * `-Dstandin.packs.delay=<ms>` holds each range of a pack file back that long.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.tortabex.app.data.Packs as AppPacks
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Sets up the pack site under `/packs/`. */
fun packs(s: StandIn) {
    val root = File(s.dir, "packs").also { it.mkdirs() }
    val src = File(root, "src").takeIf { it.isDirectory } ?: File("stubs/standin/packs")
    val site = File(root, "site").also { it.deleteRecursively(); it.mkdirs() }
    val key = packsKey(root)
    val entries = src.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.map { buildPack(it, site, key) }
    File(site, "index.json").writeText(buildJsonObject { put("packs", buildJsonArray { entries.forEach { add(it) } }) }.toString())
    val delay = System.getProperty("standin.packs.delay")?.toLongOrNull() ?: 0L
    s.server.createContext("/packs/") { ex -> try { servePackFile(ex, site, delay) } finally { ex.close() } }
}

/** The raw 32-byte public key the stand-in signs its packs with. */
fun packsPublicKey(s: StandIn): ByteArray = packsKey(File(s.dir, "packs")).public.encoded.takeLast(32).toByteArray()

/** The stand-in's key pair, made and kept in [root]/key on first use. */
private fun packsKey(root: File): KeyPair {
    val file = File(root, "key")
    val kf = KeyFactory.getInstance("Ed25519")
    if (!file.isFile) {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        file.writeBytes(pair.private.encoded)
        File(root, "key.pub").writeBytes(pair.public.encoded)
    }
    return KeyPair(
        kf.generatePublic(X509EncodedKeySpec(File(root, "key.pub").readBytes())),
        kf.generatePrivate(PKCS8EncodedKeySpec(file.readBytes())),
    )
}

/** Zips and signs the pack in [folder] into [site]; returns its index entry. */
private fun buildPack(folder: File, site: File, key: KeyPair): JsonObject {
    val id = folder.name
    val props = Properties().apply { File(folder, "pack.properties").takeIf { it.isFile }?.reader()?.use { load(it) } }
    val version = props.getProperty("version", "1").toInt()
    val files = folder.walkTopDown().filter { it.isFile }
        .map { it.relativeTo(folder).invariantSeparatorsPath to it }
        .filter { (path, _) -> path != "pack.properties" && path != "banner.png" }
        .sortedBy { it.first }.toList()
    val manifest = AppPacks.manifest(id, version, files.associate { (path, f) -> path to sha256(f.readBytes()) }).encodeToByteArray()
    val sig = Signature.getInstance("Ed25519").run { initSign(key.private); update(manifest); sign() }
    val name = "$id-$version.iwpack"
    val pack = File(site, name)
    ZipOutputStream(pack.outputStream()).use { zip ->
        fun put(path: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry() }
        put("pack.json", manifest)
        put("pack.sig", sig)
        files.forEach { (path, f) -> put(path, f.readBytes()) }
    }
    val language = File(folder, "lang/$id/language.json").takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) as JsonObject }
    // A language's banner is served under the name its description gives: the folder's banner.png, or a plain one.
    language?.get("banner")?.jsonPrimitive?.content?.let { banner ->
        val own = File(folder, "banner.png")
        if (own.isFile) own.copyTo(File(site, banner)) else plainBanner(language["name"]?.jsonPrimitive?.content ?: id, File(site, banner))
    }
    return buildJsonObject {
        put("id", id)
        put("version", version)
        put("format", AppPacks.FORMAT)
        put("size", pack.length())
        put("sha256", sha256(pack.readBytes()))
        put("file", name)
        put("notes", props.getProperty("notes", ""))
        language?.let { put("language", it) }
    }
}

/** A solid banner with [title] written on it. */
private fun plainBanner(title: String, to: File) {
    val img = BufferedImage(800, 240, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        color = Color(0x3D5A80)
        fillRect(0, 0, img.width, img.height)
        color = Color.WHITE
        font = Font(Font.SANS_SERIF, Font.BOLD, 64)
        drawString(title, 48, 150)
        dispose()
    }
    ImageIO.write(img, "png", to)
}

/** Answers one file of [site], the part a `Range: bytes=a-b` header asks for (206) or the whole (200). */
private fun servePackFile(ex: HttpExchange, site: File, delay: Long) {
    val file = File(site, ex.requestURI.path.removePrefix("/packs/"))
    if (ex.requestURI.path.contains("..") || !file.isFile) {
        ex.sendResponseHeaders(404, -1)
        return
    }
    val bytes = file.readBytes()
    val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
    if (range == null) {
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
        return
    }
    val from = range.groupValues[1].toInt()
    val to = minOf(range.groupValues[2].toIntOrNull() ?: bytes.lastIndex, bytes.lastIndex)
    if (from > to) {
        ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
        ex.sendResponseHeaders(416, -1)
        return
    }
    Thread.sleep(delay)
    ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
    ex.sendResponseHeaders(206, (to - from + 1).toLong())
    ex.responseBody.write(bytes, from, to - from + 1)
}

private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
