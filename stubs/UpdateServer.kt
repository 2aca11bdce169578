/*
 * Stand-in for the H5 update server (HotUpdater's BASE_URL), which cannot be reached here.
 * It serves, on 127.0.0.1, version.json and bundle-<version>.zip for the www folder and version it
 * is given: the folder is zipped here and version.json carries that zip's real sha256 and size.
 * A ready .zip file given instead of a folder is served as it is.
 */
package com.landenor.app.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class UpdateServer(
    www: File,
    private val version: String,
    private val minAppVersion: String? = null,
    private val url: String? = null
) : Closeable {

    private val bundle: ByteArray = if (www.isDirectory) zip(www) else www.readBytes()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(bundle).joinToString("") { "%02x".format(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Paths requested so far, in order. */
    val served = CopyOnWriteArrayList<String>()

    /** What HotUpdater's base URL setting (hotupdate.baseUrl) is to be. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            served.add(path)
            val body = when (path) {
                "/version.json" -> versionJson().toByteArray()
                "/bundle-$version.zip" -> bundle
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    private fun versionJson(): String = JSONObject().apply {
        put("version", version)
        put("sha256", sha256)
        put("size", bundle.size)
        minAppVersion?.let { put("minAppVersion", it) }
        url?.let { put("url", it) }
    }.toString()

    override fun close() = server.stop(0)

    private fun zip(dir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zos ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                zos.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}
