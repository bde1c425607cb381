package app.routes

import com.altatix.process.ProcessSpec
import java.io.InputStream
import java.io.OutputStream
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
        val builder = ProcessBuilder(spec.command).directory(spec.workingDirectory?.toFile())
        if (!spec.inheritEnvironment) builder.environment().clear()
        builder.environment().putAll(spec.allowedEnvironment)
        val process = runCatching { builder.start() }.getOrElse { throw ProcessException.ExecutableNotFoundException(spec.command.first()) }
        try {
            // Both streams drain on their own threads, so a full pipe never stalls the program.
            val output = drain(process.inputStream)
            val errors = drain(process.errorStream)
            // A program that exits without reading its input is not a failure of the run.
            runCatching { process.outputStream.use { it.write(stdin.orEmpty().toByteArray()) } }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessException.ProcessTimeoutException(spec.command.first(), timeout)
            }
            ProcessResult(process.exitValue(), output.get().first, errors.get().first, output.get().second + errors.get().second)
        } finally {
            process.destroyForcibly()
        }
    }

    // Reading blocks, so each stream gets a thread of its own; past the kept bytes, the rest is counted.
    private fun drain(stream: InputStream): CompletableFuture<Pair<String, Long>> = CompletableFuture.supplyAsync(
        { stream.use { it.readNBytes(keptBytes).decodeToString() to it.transferTo(OutputStream.nullOutputStream()) } },
        { Thread.ofPlatform().daemon().start(it) },
    )
}
