/*
 * Stand-ins (test code, not part of the app), started by StandIns.start() on 127.0.0.1 only:
 *  - Portal: the backend stand-in, HTTPS on port 443 for every backend host the app calls;
 *  - Panel: the IPTV panel stand-in, an Xtream-style panel over HTTP on port 8080.
 * They work from the files in stubs/data and stubs/media. The JVM setting in pom.xml (standins.jvm:
 * the hosts file stubs/hosts and the trust store stubs/standin.p12) points the app's host names here.
 * Each request is logged to standard output and target/standins.log.
 */
package io.garvotor.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    const val BACKEND_PORT = 443
    const val PANEL_PORT = 8080
    val dir = File(System.getProperty("standins.dir") ?: "stubs")
    private val logFile = File("target/standins.log")
    private var started = false
    private var servers = emptyList<HttpServer>()

    /** Starts both stand-ins, once per JVM (a later call, also from another Robolectric sandbox, returns at once). */
    @Synchronized fun start() {
        if (started || System.getProperty("standins.started") != null) return
        reset()
        // Bound where the hosts setting points the app's hosts (stubs/hosts: 127.0.0.1).
        val ip = InetAddress.getByName("portal.example")
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        servers = listOf(HttpsServer.create(InetSocketAddress(ip, BACKEND_PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            createContext("/") { serve(it, "backend", Portal::handle) }
            executor = pool
            start()
        }, HttpServer.create(InetSocketAddress(ip, PANEL_PORT), 0).apply {
            createContext("/") { serve(it, "panel", Panel::handle) }
            executor = pool
            start()
        })
        started = true
        System.setProperty("standins.started", "true")
        println("standins: backend stand-in on https://${ip.hostAddress}:$BACKEND_PORT for ${Portal.HOSTS.joinToString()}")
        println("standins: IPTV panel stand-in on http://${ip.hostAddress}:$PANEL_PORT for " +
            Panel.sites.joinToString { "${it.host} (streams ${it.streamHost})" })
    }

    /** Stops the servers this copy started (a test's "backend unreachable"); start() brings them back. */
    @Synchronized fun stop() {
        if (servers.isEmpty()) return
        servers.forEach { it.stop(0) }; servers = emptyList()
        started = false; System.clearProperty("standins.started")
    }

    /** Puts both stand-ins back to the state their data files give. */
    fun reset() { Panel.load(); Portal.load() }

    /**
     * Runs [block] with every request held until it returns (a call still in flight). The latch is
     * kept in the JVM's properties, so the servers' copy of this class sees it from any sandbox.
     */
    fun holding(block: () -> Unit) {
        val gate = CountDownLatch(1)
        System.getProperties()["standins.hold"] = gate
        try { block() } finally { System.getProperties().remove("standins.hold"); gate.countDown() }
    }

    /**
     * The JVM's first TLS provider: Conscrypt inside a Robolectric sandbox, else the JDK's, whose
     * engine is made once here so that it is set up before a sandbox puts Conscrypt first.
     */
    private fun tls(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12")
        File(dir, "standin.p12").inputStream().use { ks.load(it, "standin".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "standin".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null); createSSLEngine() }
    }

    private val SECRET = setOf("password", "line_password", "pin", "currentPin")

    private fun serve(ex: HttpExchange, name: String, handler: (Call) -> Unit) {
        val c = Call(ex)
        try {
            (System.getProperties()["standins.hold"] as? CountDownLatch)?.await(10, TimeUnit.SECONDS)
            handler(c)
        } catch (e: Exception) {
            if (c.status == 0) c.json(JSONObject().put("ok", false).put("error", e.toString()), 500)
        } finally {
            val fields = c.query.entries.map { it.key to it.value } +
                (runCatching { c.body }.getOrNull()?.let { b -> b.keys().asSequence().map { it to b.opt(it).toString() }.toList() }
                    ?: listOf("body" to c.text))
            val range = ex.requestHeaders.getFirst("Range")?.let { listOf("range" to it) }.orEmpty()
            val summary = (fields + range).joinToString(" ") { (k, v) -> "$k=" + if (k in SECRET) "***" else v.take(40) }
            log("$name ${c.method} ${c.host}${c.path}" + (if (summary.isBlank()) "" else " {$summary}") + " -> ${c.status}")
            ex.close()
        }
    }

    @Synchronized private fun log(line: String) {
        println("standin: $line")
        runCatching { logFile.parentFile.mkdirs(); logFile.appendText("${Instant.now()} $line\n") }
    }
}

/** One request, and the answer written back to it. */
class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
    val path: String = ex.requestURI.path
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val body: JSONObject by lazy { if (text.isBlank()) JSONObject() else JSONObject(text) }
    var status = 0

    fun json(value: Any, code: Int = 200) = send(code, "application/json", value.toString().toByteArray())

    /** Sends [bytes]; a [cut] below their size drops the connection after that many (a broken download). */
    fun send(code: Int, type: String, bytes: ByteArray, cut: Int = bytes.size) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        status = code
        if (bytes.isNotEmpty()) ex.responseBody.let { it.write(bytes, 0, minOf(cut, bytes.size)); if (cut < bytes.size) it.flush() else it.close() }
    }

    /** Sends [bytes] whole, or the part a "Range: bytes=from-[to]" header asks for, cut as [send] says. */
    fun file(bytes: ByteArray, type: String, cut: Int = Int.MAX_VALUE) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(200, type, bytes, cut)
        val from = m.groupValues[1].toLong()
        if (from >= bytes.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(416, type, ByteArray(0))
        }
        val to = (m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
        send(206, type, bytes.copyOfRange(from.toInt(), to.toInt() + 1), cut)
    }
}

fun now(): Long = Instant.now().epochSecond
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun data(name: String) = JSONObject(File(StandIns.dir, "data/$name").readText())
