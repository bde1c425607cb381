package app.routes

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs a project's test command, its output going to a log file, and stops it (with every process
 * it started) on [stop], which a shutdown hook may call from another thread.
 */
class TestRunner {
    @Volatile
    private var process: Process? = null

    /** Runs [command] in [dir] and returns its exit code. */
    suspend fun run(command: List<String>, dir: Path, log: Path, env: Map<String, String> = emptyMap()): Int =
        runInterruptible(Dispatchers.IO) {
            val started = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).also { it.environment().putAll(env) }.start()
            process = started
            try {
                started.waitFor()
            } finally {
                // Interrupted or cancelled: the tests must not go on behind the command line.
                if (started.isAlive) stop()
            }
        }

    fun stop() {
        val running = process ?: return
        running.descendants().forEach { it.destroy() }
        running.destroy()
        if (!running.waitFor(5, TimeUnit.SECONDS)) running.destroyForcibly()
    }
}

/**
 * The handle of one Maestro session: the processes it started (the browser driver, a device
 * bridge), all stopped together on [stop].
 */
class RunConfig {
    private val processes = java.util.concurrent.CopyOnWriteArrayList<Process>()

    fun own(process: Process): Process = process.also { processes += it }

    fun stop() {
        processes.forEach { process ->
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
        processes.clear()
    }
}
