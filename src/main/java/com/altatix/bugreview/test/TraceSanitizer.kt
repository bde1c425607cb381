package com.altatix.bugreview.test

import com.altatix.client.Json
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * A Playwright trace (`trace.zip`) made fit to leave the machine: its event and network logs
 * (`*.trace`, `*.network`, one JSON object a line) lose their cookies and credential headers; the
 * other entries (snapshots, resources) pass as they are.
 */
object TraceSanitizer {
    /** One request of the trace's network log; [status] is null when no response came. */
    data class Request(val method: String, val url: String, val status: Int?)

    private val CREDENTIAL_HEADERS = setOf("cookie", "set-cookie", "authorization", "proxy-authorization")

    /** The trace's bytes without cookies and credentials; an IOException when it is no readable zip. */
    fun sanitize(path: Path): ByteArray {
        val out = ByteArrayOutputStream()
        var entries = 0
        ZipInputStream(Files.newInputStream(path)).use { zip ->
            ZipOutputStream(out).use { sanitized ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    entries++
                    val bytes = zip.readAllBytes()
                    sanitized.putNextEntry(ZipEntry(entry.name))
                    sanitized.write(if (isLog(entry.name)) scrubLines(bytes) else bytes)
                    sanitized.closeEntry()
                }
            }
        }
        // A file that is no zip reads as one without entries.
        if (entries == 0) throw ZipException("$path holds no trace.")
        return out.toByteArray()
    }

    /** The requests of a (sanitized) trace's network logs, in their order. */
    fun requests(trace: ByteArray): List<Request> {
        val found = mutableListOf<Request>()
        ZipInputStream(ByteArrayInputStream(trace)).use { zip ->
            generateSequence { zip.nextEntry }.filter { it.name.endsWith(".network") }.forEach { _ ->
                lines(zip.readAllBytes()).forEach { line ->
                    val snapshot = Json.mapper.readTree(line).path("snapshot")
                    val request = snapshot.path("request")
                    // Playwright writes -1 for a request that got no response.
                    val status = snapshot.path("response").path("status").takeIf { it.isInt && it.intValue() > 0 }?.intValue()
                    if (request.has("url")) found += Request(request.path("method").asString("GET"), request.path("url").asString(), status)
                }
            }
        }
        return found
    }

    private fun isLog(name: String) = name.endsWith(".trace") || name.endsWith(".network")

    private fun lines(bytes: ByteArray) = bytes.toString(Charsets.UTF_8).lineSequence().filter { it.isNotBlank() }

    private fun scrubLines(bytes: ByteArray): ByteArray =
        lines(bytes).mapNotNull { line ->
            // A line that is not JSON cannot be checked, so it is left out.
            runCatching { Json.mapper.readTree(line) }.getOrNull()?.let { scrub(it); Json.mapper.writeValueAsString(it) }
        }.joinToString("") { "$it\n" }.toByteArray()

    /** Headers are `{name, value}` objects: a credential's value is blanked; cookie lists are emptied. */
    private fun scrub(node: JsonNode) {
        if (node is ObjectNode) {
            if (node.path("name").asString("").lowercase() in CREDENTIAL_HEADERS && node.has("value")) node.put("value", "[redacted]")
            if (node.has("cookies")) node.putArray("cookies")
        }
        node.values().forEach(::scrub)
    }
}
