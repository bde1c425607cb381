package app.routes

import com.altatix.client.Json
import com.altatix.client.response.LanguageResponse
import com.altatix.client.response.LanguagesResponse
import com.altatix.client.response.ToolResponse
import com.altatix.languagehost.ServerUpkeep
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.toolchain.ToolDownloads

/**
 * The languages of the open folder, from the index's file kinds, and the tools each is worked
 * with, found on the PATH or not. Tools come by download ([ToolDownloads]); one already on the PATH
 * belongs to the system and is only reported.
 */
class LanguageService(private val engine: CallChainFetcher) {
    /** A program; [versionArg] makes it print its version (null: it has no such flag). */
    private class Tool(val program: String, val role: String, val versionArg: String? = "--version")

    private val tools = mapOf(
        "java" to listOf(Tool("jdtls", "language server"), Tool("javac", "compiler"), Tool("google-java-format", "formatter")),
        "kotlin" to listOf(Tool("kotlin-language-server", "language server"), Tool("kotlinc", "compiler", "-version"), Tool("ktlint", "formatter")),
        "python" to listOf(Tool("pylsp", "language server"), Tool("python3", "interpreter"), Tool("black", "formatter")),
        "javascript" to listOf(Tool("typescript-language-server", "language server"), Tool("node", "runtime"), Tool("prettier", "formatter")),
        "typescript" to listOf(Tool("typescript-language-server", "language server"), Tool("tsc", "compiler"), Tool("prettier", "formatter")),
        "go" to listOf(Tool("gopls", "language server"), Tool("go", "compiler", "version"), Tool("gofmt", "formatter", null)),
        "c" to listOf(Tool("clangd", "language server"), Tool("gcc", "compiler"), Tool("clang-format", "formatter")),
        "cpp" to listOf(Tool("clangd", "language server"), Tool("g++", "compiler"), Tool("clang-format", "formatter")),
        "rust" to listOf(Tool("rust-analyzer", "language server"), Tool("rustc", "compiler"), Tool("rustfmt", "formatter")),
    )

    // File kinds the index names by extension (files no grammar parses) that belong to a language above.
    private val kindLanguages = mapOf("h" to "c", "cc" to "cpp", "cxx" to "cpp", "hpp" to "cpp", "rs" to "rust")

    suspend fun listLanguages(): LanguagesResponse {
        val files = engine.fileKinds().entries
            .groupBy({ kindLanguages[it.key] ?: it.key }, { it.value })
            .filterKeys { it in tools }
            .mapValues { it.value.sum() }
        return runInterruptible(Dispatchers.IO) {
            LanguagesResponse(files.entries.sortedByDescending { it.value }.map { (language, count) ->
                LanguageResponse(language, count, tools.getValue(language).map(::describe))
            })
        }
    }

    /** The list with each found tool's latest version, which only its maker's release feed knows. */
    suspend fun checkUpdates(): LanguagesResponse {
        val listed = listLanguages()
        return LanguagesResponse(listed.languages.map { language ->
            language.copy(tools = language.tools.map { if (it.path == null) it else it.copy(latest = ToolDownloads.latestVersion(it.id)) })
        })
    }

    suspend fun installTool(id: String, emit: suspend (String) -> Unit): LanguagesResponse = obtain(id, emit)

    suspend fun updateTool(id: String, emit: suspend (String) -> Unit): LanguagesResponse = obtain(id, emit)

    /** Reports the tool [id] when it is on the PATH; else downloads it. */
    private suspend fun obtain(id: String, emit: suspend (String) -> Unit): LanguagesResponse {
        val tool = tools.values.flatten().firstOrNull { it.program == id } ?: throw ToolchainException(404, "No language uses a tool called \"$id\".")
        val found = runInterruptible(Dispatchers.IO) { describe(tool) }
        if (found.path == null) ToolDownloads.download(tool.program)
        emit("${tool.program} is on the PATH at ${found.path}${found.version?.let { " ($it)" }.orEmpty()}: the system's package manager keeps it.")
        return listLanguages()
    }

    private fun describe(tool: Tool): ToolResponse {
        val path = ToolPaths.find(tool.program)
        return ToolResponse(tool.program, tool.role, path?.toString(), path?.let { versionOf(it, tool.versionArg) })
    }

    /** The first line [program] prints for [arg]; null when it has no such flag, fails or hangs. */
    private fun versionOf(program: Path, arg: String?): String? = runCatching {
        val process = ProcessBuilder(program.toString(), arg ?: return null).redirectErrorStream(true).start()
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        process.inputStream.bufferedReader().readLine()?.trim()?.takeIf { process.exitValue() == 0 && it.isNotEmpty() }
    }.getOrNull()
}

/** The language-server upkeep, kept in `languages/upkeep.json` under the data folder. */
class UpkeepService(dataDir: Path) {
    private val file = dataDir.resolve("languages").resolve("upkeep.json")

    suspend fun currentUpkeep(): ServerUpkeep = runInterruptible(Dispatchers.IO) {
        if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readAllBytes(file), ServerUpkeep::class.java) else ServerUpkeep()
    }

    suspend fun updateUpkeep(upkeep: ServerUpkeep): ServerUpkeep = runInterruptible(Dispatchers.IO) {
        Files.createDirectories(file.parent)
        Files.write(file, Json.mapper.writeValueAsBytes(upkeep))
        upkeep
    }
}
