package com.altatix.findbugs.target

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Discovers the local HTTP apps: the TCP ports listening on loopback or on every address (from
 * the kernel's socket tables), each asked for its front page over loopback.
 */
object LocalApps {
    suspend fun get(): List<LocalApp> = coroutineScope {
        listeningPorts().map { port -> async { runInterruptible(Dispatchers.IO) { probe(port) } } }.awaitAll().filterNotNull()
    }

    /**
     * The apps for a folder's bar: those whose url matches none of [ignore] (regexes), the
     * [preferred] ports first. [root] and [consoles] (the consoles of the programs the app started
     * for it) name nothing the loopback probe needs.
     */
    suspend fun discover(root: Path?, ignore: List<String>, preferred: Set<Int>, consoles: Map<Long, String>): List<LocalApp> {
        val skipped = ignore.map(::Regex)
        return get().filter { app -> skipped.none { it.containsMatchIn(app.url) } }.sortedBy { it.port !in preferred }
    }

    /** The apps [discover] gives, again every [everyMillis] while the stream is read. */
    fun scan(everyMillis: Long, discover: suspend () -> List<LocalApp>): Flow<List<LocalApp>> = flow {
        while (true) {
            emit(discover())
            delay(everyMillis)
        }
    }

    /** Ports in state LISTEN (0A) bound to 127.0.0.1, ::1 or any address, from /proc/net/tcp and tcp6. */
    private suspend fun listeningPorts(): List<Int> = runInterruptible(Dispatchers.IO) {
        val local = setOf("0100007F", "00000000", "00000000000000000000000000000000", "00000000000000000000000001000000")
        listOf("/proc/net/tcp", "/proc/net/tcp6").map(Path::of).filter(Files::isReadable).flatMap { table ->
            Files.readAllLines(table).drop(1).mapNotNull { line ->
                val fields = line.trim().split(Regex("\\s+"))
                val (address, port) = fields.getOrNull(1)?.split(":") ?: return@mapNotNull null
                port.toInt(16).takeIf { fields.getOrNull(3) == "0A" && address in local }
            }
        }.distinct().sorted()
    }

    /** The app's answer to `GET /`, with its page title when it sends HTML; null when it is no HTTP app. */
    private fun probe(port: Int): LocalApp? = try {
        val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port/"
        val connection = URI.create(url).toURL().openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
        connection.connectTimeout = 1000
        connection.readTimeout = 1500
        connection.instanceFollowRedirects = false
        val status = connection.responseCode
        val body = runCatching { connection.inputStream.use { it.readNBytes(64 * 1024).decodeToString() } }.getOrDefault("")
        connection.disconnect()
        val title = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(body)?.groupValues?.get(1)?.trim()
        LocalApp(url, port, status, title?.ifEmpty { null })
    } catch (e: java.io.IOException) {
        null
    }
}
