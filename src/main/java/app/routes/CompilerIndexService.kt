package app.routes

import com.altatix.client.response.CompilerEntryResponse
import com.altatix.client.response.CompilerRunResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.toolchain.ToolDownloads

/**
 * The compiler index: the build tools the builder runs and the compilers they call, found on the
 * PATH or not. A missing one comes by download ([ToolDownloads]); one on the PATH belongs to the
 * system's package manager, which alone installs and removes it.
 */
class CompilerIndexService {
    // Each program with the argument that makes it print its version.
    private val programs = linkedMapOf(
        "gcc" to "--version", "g++" to "--version", "clang" to "--version", "clang++" to "--version", "go" to "version",
        "javac" to "-version", "cmake" to "--version", "make" to "--version", "mvn" to "--version", "gradle" to "--version",
    )

    suspend fun list(): List<CompilerEntryResponse> = runInterruptible(Dispatchers.IO) {
        programs.keys.map { id ->
            val path = ToolPaths.find(id)
            CompilerEntryResponse(id, path?.toString(), path?.let { version(id).output.lineSequence().firstOrNull(String::isNotBlank) })
        }
    }

    /** Nothing to do for a program on the PATH; any other is downloaded. */
    suspend fun install(id: String) {
        known(id)
        if (runInterruptible(Dispatchers.IO) { ToolPaths.find(id) } == null) ToolDownloads.download(id)
    }

    /** Runs the program and answers what it says of itself. */
    suspend fun run(id: String): CompilerRunResponse {
        known(id)
        if (ToolPaths.find(id) == null) throw ToolchainException(404, "$id is not installed.")
        return runInterruptible(Dispatchers.IO) { version(id) }
    }

    suspend fun delete(id: String) {
        known(id)
        val path = runInterruptible(Dispatchers.IO) { ToolPaths.find(id) } ?: throw ToolchainException(404, "$id is not installed.")
        throw ToolchainException(409, "$id at $path belongs to the system: remove it with the system's package manager.")
    }

    private fun known(id: String) {
        if (id !in programs) throw ToolchainException(404, "The compiler index has no \"$id\".")
    }

    private fun version(id: String): CompilerRunResponse {
        val command = listOf(id, programs.getValue(id))
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return CompilerRunResponse(id, command.joinToString(" "), process.waitFor(), output)
    }
}
