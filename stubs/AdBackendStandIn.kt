// A plain stand-in for the ad backend, serving on loopback; not the real service.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AdBackendStandIn(private val dataDir: File = File("stubs")) : java.io.Closeable {
    companion object {
        const val ZIP_VERSION = "1.0.80"
    }

    private val log = mutableListOf<Pair<String, Map<String, String>>>() // guarded by itself
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var offers: Map<String, ByteArray> = emptyMap()
    private var zipBytes = ByteArray(0)

    /** "http://127.0.0.1:<port>/", valid after [start]. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    fun start(): AdBackendStandIn = apply {
        check(server == null) { "already started" }
        zipBytes = zipFolder(File(dataDir, "page"))
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server = srv
        offers = loadOffers(baseUrl.removeSuffix("/"))
        executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "ad-backend-stand-in").apply { isDaemon = true } }
        srv.executor = executor
        srv.createContext("/") { ex -> ex.use { handle(it) } }
        srv.start()
    }

    fun received(path: String): List<Map<String, String>> =
        synchronized(log) { log.filter { it.first == path }.map { it.second } }

    fun awaitReceived(path: String, count: Int = 1, timeoutMs: Long = 5000): List<Map<String, String>> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (received(path).size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return received(path)
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val params = LinkedHashMap(parseForm(ex.requestURI.rawQuery))
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (ex.requestMethod == "POST" && type.startsWith("application/x-www-form-urlencoded", ignoreCase = true)) {
            params.putAll(parseForm(String(body, Charsets.UTF_8)))
        }
        synchronized(log) { log += path to params }

        when {
            path.equals("/OfferSdkApi.aspx", ignoreCase = true) ->
                reply(ex, "application/json", offers[params["id"]] ?: ByteArray(0))
            path.equals("/www.zip", ignoreCase = true) -> reply(ex, "application/zip", zipBytes)
            path.equals("/gender.csv", ignoreCase = true) ->
                reply(ex, "text/plain; charset=utf-8", File(dataDir, "gender.csv").readBytes())
            else -> reply(ex, "text/plain", ByteArray(0))
        }
    }

    private fun reply(ex: HttpExchange, contentType: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        val noBody = body.isEmpty() || ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(200, if (noBody) -1 else body.size.toLong())
        if (!noBody) ex.responseBody.write(body)
    }

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = pair.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    /** offers.json, with `{base}` replaced and config.update_info pointing at this server's zip. */
    private fun loadOffers(base: String): Map<String, ByteArray> {
        val text = File(dataDir, "offers.json").readText().replace("{base}", base)
        val gson = GsonBuilder().disableHtmlEscaping().create()
        val md5 = MessageDigest.getInstance("MD5").digest(zipBytes).joinToString("") { "%02x".format(it) }
        return JsonParser.parseString(text).asJsonObject.entrySet().associate { (placement, response) ->
            val obj = response.asJsonObject
            val config = obj.getAsJsonObject("config") ?: JsonObject().also { obj.add("config", it) }
            config.add("update_info", JsonObject().apply {
                addProperty("zip_version", ZIP_VERSION)
                addProperty("md5", md5)
                addProperty("zip_url", "$base/www.zip")
            })
            placement to gson.toJson(obj).toByteArray(Charsets.UTF_8)
        }
    }

    private fun zipFolder(dir: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                zip.write(f.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
