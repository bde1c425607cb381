package app.routes

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A finished program: [dropped] counts the output bytes past the kept limit. */
data class ProcessResult(val exitCode: Int, val output: String, val errors: String, val dropped: Long) {
    val ok: Boolean get() = exitCode == 0
}

sealed class ProcessException(message: String) : RuntimeException(message) {
    class ExecutableNotFoundException(program: String) : ProcessException("$program could not be started.")

    class ProcessTimeoutException(program: String, timeout: Duration) : ProcessException("$program ran longer than $timeout.")
}

/** Runs a program to its end, feeding it [stdin]; the seam lets a caller be given another runner. */
interface ProcessRunner {
    suspend fun run(spec: ProcessSpec, timeout: Duration, stdin: String? = null): ProcessResult
}

class ProcessRunnerImpl(private val keptBytes: Int = 16 * 1024 * 1024) : ProcessRunner {
    override suspend fun run(spec: ProcessSpec, timeout: Duration, stdin: String?): ProcessResult = runInterruptible(Dispatchers.IO) {
        val builder = ProcessBuilder(spec.command)
        spec.workingDirectory?.let { builder.directory(it.toFile()) }
        if (!spec.inheritEnvironment) builder.environment().clear()
        builder.environment().putAll(spec.allowedEnvironment)
        val process = try {
            builder.start()
        } catch (_: IOException) {
            throw ProcessException.ExecutableNotFoundException(spec.command.first())
        }
        try {
            // Both streams drain on their own threads, so a full pipe never stalls the program.
            val output = drain(process.inputStream)
            val errors = drain(process.errorStream)
            process.outputStream.use { input -> stdin?.let { input.write(it.toByteArray()) } }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessException.ProcessTimeoutException(spec.command.first(), timeout)
            }
            val (out, outDropped) = output.get()
            val (err, errDropped) = errors.get()
            ProcessResult(process.exitValue(), out, err, outDropped + errDropped)
        } finally {
            process.destroyForcibly()
        }
    }

    // Reading blocks, so each stream gets a thread of its own rather than one of the common pool's.
    private fun drain(stream: InputStream): CompletableFuture<Pair<String, Long>> = CompletableFuture.supplyAsync({
        val kept = java.io.ByteArrayOutputStream()
        var dropped = 0L
        val buffer = ByteArray(8192)
        stream.use {
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                val room = (keptBytes - kept.size()).coerceIn(0, n)
                kept.write(buffer, 0, room)
                dropped += n - room
            }
        }
        kept.toString(Charsets.UTF_8) to dropped
    }, { Thread.ofPlatform().daemon().start(it) })
}
