package com.altatix.debugger

import app.routes.DebuggerException
import com.altatix.client.Json
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A Debug Adapter Protocol client over one adapter's byte streams (its stdio or a socket):
 * Content-Length framed JSON. Requests suspend until their response; events go to [onEvent] in
 * order, on [scope], so a handler may itself send requests without blocking the reader.
 */
class DapClient(
    input: InputStream,
    private val output: OutputStream,
    scope: CoroutineScope,
    private val onEvent: suspend (event: String, body: JsonNode) -> Unit,
) {
    private val seq = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonNode>>()
    private val events = Channel<JsonNode>(Channel.UNLIMITED)

    init {
        Thread.ofPlatform().daemon().name("dap-reader").start {
            try {
                val stream = BufferedInputStream(input)
                while (true) dispatch(readMessage(stream) ?: break)
            } catch (_: Exception) {
                // The adapter went away; what waits on it fails below.
            } finally {
                events.close()
                pending.values.forEach { it.completeExceptionally(DebuggerException(410, "The debug adapter has ended.")) }
            }
        }
        scope.launch { for (event in events) runCatching { onEvent(event.path("event").asString(), event.path("body")) } }
    }

    /** Sends [command] and returns its response's body; a refused request throws with the adapter's message. */
    suspend fun request(command: String, arguments: Any? = null, timeoutMs: Long = 30_000): JsonNode {
        val answer = send(command, arguments)
        return withTimeout(timeoutMs) { answer.await() }
    }

    /** Sends [command] without waiting: debugpy answers `launch` only after `configurationDone`. */
    fun send(command: String, arguments: Any? = null): CompletableDeferred<JsonNode> {
        val id = seq.getAndIncrement()
        val answer = CompletableDeferred<JsonNode>()
        pending[id] = answer
        write(mapOf("seq" to id, "type" to "request", "command" to command, "arguments" to (arguments ?: emptyMap<String, Any>())))
        return answer
    }

    @Synchronized
    private fun write(message: Any) {
        val body = Json.mapper.writeValueAsBytes(message)
        output.write("Content-Length: ${body.size}\r\n\r\n".toByteArray())
        output.write(body)
        output.flush()
    }

    private fun dispatch(message: JsonNode) {
        when (message.path("type").asString()) {
            "response" -> pending.remove(message.path("request_seq").asInt())?.let { answer ->
                if (message.path("success").asBoolean()) answer.complete(message.path("body"))
                else answer.completeExceptionally(DebuggerException(409, adapterError(message)))
            }
            "event" -> events.trySend(message)
            // Reverse requests (runInTerminal, startDebugging) are not used: programs run in the adapter's console.
            "request" -> write(
                mapOf(
                    "seq" to seq.getAndIncrement(), "type" to "response", "request_seq" to message.path("seq").asInt(),
                    "command" to message.path("command").asString(), "success" to false, "message" to "not supported",
                )
            )
        }
    }

    private fun adapterError(message: JsonNode): String =
        message.path("body").path("error").path("format").asString("").ifBlank { message.path("message").asString("") }
            .ifBlank { "The debugger refused ${message.path("command").asString()}." }

    /** Reads one framed message, or null at the end of the stream. */
    private fun readMessage(stream: InputStream): JsonNode? {
        var length = -1
        while (true) {
            val line = readLine(stream) ?: return null
            if (line.isEmpty()) break
            if (line.startsWith("Content-Length:", true)) length = line.substringAfter(':').trim().toInt()
        }
        val body = stream.readNBytes(length)
        if (body.size < length) return null
        return Json.mapper.readTree(body)
    }

    private fun readLine(stream: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = stream.read()
            if (b < 0) return null
            if (b == '\n'.code) return bytes.toString(Charsets.US_ASCII).trimEnd('\r')
            bytes.write(b)
        }
    }
}
