package app.routes

import com.altatix.client.Json
import com.altatix.datatrace.DataTraceResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The trace-run engine (`/api/trace/run`; the observability TraceService is another class): runs a
 * Python script on the posted input under `sys.settrace` in the system's python3 and answers each
 * line it executed with its variables, what it printed and its `result` variable.
 */
class DataTraceService(private val python: String = "python3", private val timeoutSeconds: Long = 10) {
    suspend fun execute(script: String, input: Any?): DataTraceResult = runInterruptible(Dispatchers.IO) {
        val engine = javaClass.getResourceAsStream("/tracer/datatrace.py")!!.use { String(it.readBytes()) }
        val process = ProcessBuilder(python, "-c", engine).start()
        // A script that never ends is killed at the time limit, which also ends the read below.
        var timedOut = false
        val watchdog = Thread.ofVirtual().start {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                timedOut = true
                process.destroyForcibly()
            }
        }
        try {
            process.outputStream.use { it.write(Json.mapper.writeValueAsBytes(mapOf("script" to script, "input" to input))) }
            val answer = process.inputStream.readBytes()
            watchdog.join()
            if (timedOut) return@runInterruptible DataTraceResult(emptyList(), "", null, "The script ran longer than $timeoutSeconds s.")
            if (process.exitValue() != 0 || answer.isEmpty()) {
                return@runInterruptible DataTraceResult(emptyList(), "", null, process.errorStream.readBytes().decodeToString().ifBlank { "python3 failed." })
            }
            Json.mapper.readValue(answer, DataTraceResult::class.java)
        } finally {
            process.destroyForcibly()
        }
    }
}
