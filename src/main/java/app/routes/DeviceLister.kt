package app.routes

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A device a flow can run on: an Android device (adb) or a booted iOS simulator (xcrun). */
data class TestDevice(val id: String, val name: String, val platform: String, val state: String)

/** Lists the devices the machine's own tools see; a tool that is absent lists none. */
object DeviceLister {
    suspend fun listDevices(): List<TestDevice> = runInterruptible(Dispatchers.IO) {
        val android = output("adb", "devices", "-l").drop(1).filter { it.isNotBlank() }.map { line ->
            val parts = line.trim().split(Regex("\\s+"))
            val model = parts.firstOrNull { it.startsWith("model:") }?.substringAfter(':')
            TestDevice(parts[0], model ?: parts[0], "android", parts.getOrElse(1) { "unknown" })
        }
        val ios = output("xcrun", "simctl", "list", "devices", "booted").mapNotNull { line ->
            Regex("^\\s+(.+?) \\(([0-9A-F-]{36})\\) \\((Booted)\\)").find(line)?.destructured?.let { (name, id, state) ->
                TestDevice(id, name, "ios", state.lowercase())
            }
        }
        android + ios
    }

    private fun output(vararg command: String): List<String> {
        ToolPaths.find(command[0]) ?: return emptyList()
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        return if (process.exitValue() == 0) lines else emptyList()
    }
}
