package app.routes

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentLevelRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.EnvironmentChoice
import com.altatix.client.response.EnvironmentFile
import com.altatix.client.response.EnvironmentPin
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.EnvironmentRuntime
import com.altatix.client.response.EnvironmentVariable
import com.altatix.client.response.RunResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A project's environment: its env files (`.env`, `.env.<level>`, `*.env`, and templates such as
 * `.env.example` that only name variables), the variables a run gets, the runtimes its pin files
 * name, and its levels. Edits go through [writer], the one writer of project files; runs go to
 * [runner], the runner's, with the chosen file's variables.
 */
class EnvironmentService(
    private val writer: CodeService,
    private val runner: suspend (Path, List<String>, EnvironmentRunRequest) -> RunResponse,
) {
    // The panel's choices per project folder, by kind: the env file runs use, runtime versions.
    private val choices = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val lastChoice = ConcurrentHashMap<String, String>()
    // Installed runtime versions, probed once per kind; a read "again" probes anew.
    private val installed = ConcurrentHashMap<String, String>()

    suspend fun read(folder: Path, files: List<String>, project: EnvironmentProjectRequest, again: Boolean = false): EnvironmentResponse {
        val dir = projectDir(folder, project)
        if (again) installed.clear()
        return runInterruptible(Dispatchers.IO) {
            val base = folder.resolve(dir)
            val envFiles = if (Files.isDirectory(base)) base.listDirectoryEntries().filter { it.isRegularFile() && isEnvFile(it.name) }.sortedBy { it.name } else emptyList()
            val parsed = envFiles.map { path ->
                val relative = folder.relativize(path).toString().replace('\\', '/')
                EnvironmentFile(relative, isTemplate(path.name), parse(relative, Files.readString(path)))
            }
            val chosen = chosenFile(dir)
            val variables = parsed.firstOrNull { it.path == chosen }?.variables.orEmpty()
            val missing = parsed.filter { it.template }.flatMap { t -> t.variables.map { it.name } }.distinct() - variables.map { it.name }.toSet()
            val levels = parsed.map { it.path.substringAfterLast('/') }.filter { it.startsWith(".env.") && !isTemplate(it) }.map { it.removePrefix(".env.") }
            val dotEnv = parsed.firstOrNull { it.path == join(dir, ".env") }
            val level = levels.firstOrNull { l -> dotEnv != null && parsed.first { it.path == join(dir, ".env.$l") }.variables.map { it.name to it.value } == dotEnv.variables.map { it.name to it.value } }
            val projectFiles = files.filter { dir == "." || it.startsWith("$dir/") }.map { it.substringAfterLast('/') }.toSet()
            val runtimes = RUNTIMES.filter { (_, r) -> r.markers.any { it in projectFiles } || Files.isRegularFile(base.resolve(r.pinFile)) }
                .map { (kind, r) ->
                    val pinned = base.resolve(r.pinFile).takeIf { Files.isRegularFile(it) }?.let { Files.readString(it).trim() }
                    EnvironmentRuntime(kind, join(dir, r.pinFile), pinned, installed.getOrPut(kind) { probe(r.probe) }.ifEmpty { null })
                }
            val choice = lastChoice[dir]?.let { kind ->
                val value = choices[dir]?.get(kind) ?: return@let null
                // A runtime choice proposes writing its pin file unless the file already says it.
                val pin = runtimes.firstOrNull { it.kind == kind }?.takeIf { it.pinned != value }?.let { EnvironmentPin(it.file, value) }
                EnvironmentChoice(kind, value, pin)
            }
            EnvironmentResponse(project.id, dir, chosen, parsed, variables, missing.sorted(), runtimes, levels, level, choice)
        }
    }

    /** Keeps the panel's choice: `file` must name one of the project's env files, a runtime kind one the project uses. */
    suspend fun choose(folder: Path, files: List<String>, request: EnvironmentChoiceRequest): EnvironmentResponse {
        val dir = projectDir(folder, request.project)
        val current = read(folder, files, request.project)
        when {
            request.kind == "file" && current.files.none { it.path == request.value && !it.template } ->
                throw HttpStatusException(404, "${request.value} is not an env file of this project.")
            request.kind != "file" && current.runtimes.none { it.kind == request.kind } ->
                throw HttpStatusException(400, "This project uses no ${request.kind} runtime.")
            request.value.isBlank() -> throw HttpStatusException(400, "Say which ${request.kind} to use.")
        }
        choices.getOrPut(dir) { ConcurrentHashMap() }[request.kind] = request.value
        lastChoice[dir] = request.kind
        return read(folder, files, request.project)
    }

    /** Sets, adds or (with no value) removes one variable of an env file, through the one writer. */
    suspend fun fix(folder: Path, files: List<String>, request: EnvironmentFixRequest): EnvironmentResponse {
        if (!NAME.matches(request.name)) throw HttpStatusException(400, "${request.name} is not a variable name.")
        val dir = projectDir(folder, request.project)
        val file = request.file.ifBlank { chosenFile(dir) }
        if (!isEnvFile(file.substringAfterLast('/'))) throw HttpStatusException(400, "$file is not an env file.")
        val existing = runCatching { writer.readFile(file) }.getOrNull()
        val lines = existing?.text?.lines()?.dropLastWhile { it.isEmpty() }.orEmpty().toMutableList()
        val at = lines.indexOfFirst { line -> parseLine(line)?.first == request.name }
        val entry = request.value?.let { "${request.name}=${quote(it)}" }
        when {
            at >= 0 && entry != null -> lines[at] = entry
            at >= 0 -> lines.removeAt(at)
            entry != null -> lines += entry
            else -> throw HttpStatusException(404, "$file has no variable ${request.name}.")
        }
        writer.saveFile(file, lines.joinToString("\n", postfix = "\n"), existing?.version)
        return read(folder, files, request.project)
    }

    /** Runs the definition with the chosen env file's variables; the definition's own env wins. */
    suspend fun start(folder: Path, files: List<String>, request: EnvironmentRunRequest): RunResponse {
        val environment = read(folder, files, request.project).variables.associate { it.name to it.value }
        val definition = request.definition.copy(env = environment + request.definition.env)
        return runner(folder, files, request.copy(definition = definition))
    }

    /** Writes `.env.<level>` over `.env`, so runs read that level's variables. */
    suspend fun level(folder: Path, files: List<String>, request: EnvironmentLevelRequest, writer: CodeService): EnvironmentResponse {
        val dir = projectDir(folder, request.project)
        val source = runCatching { writer.readFile(join(dir, ".env.${request.level}")) }.getOrNull()
            ?.takeIf { request.level.isNotBlank() && !isTemplate(".env.${request.level}") }
            ?: throw HttpStatusException(404, "This project has no level ${request.level} (.env.${request.level}).")
        val target = join(dir, ".env")
        val existing = runCatching { writer.readFile(target) }.getOrNull()
        writer.saveFile(target, source.text, existing?.version)
        return read(folder, files, request.project)
    }

    /** The project's folder relative to the open folder ("." for the top); one outside it is refused. */
    private fun projectDir(folder: Path, project: EnvironmentProjectRequest): String {
        // The runner's rule: with no dir, a project's id is its folder ("." the top).
        val dir = RootService.normalize(project.dir.ifEmpty { BazelService.projectPath(project.id) }.ifEmpty { "." })
        if (dir.startsWith("..") || Path.of(dir).isAbsolute) throw HttpStatusException(403, "${project.dir} is not inside the open folder.")
        return dir
    }

    private fun chosenFile(dir: String) = choices[dir]?.get("file") ?: join(dir, ".env")

    private class Runtime(val pinFile: String, val markers: Set<String>, val probe: List<String>)

    companion object {
        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_.-]*")
        // A double-quoted value, backslash escapes included.
        private val QUOTED = Regex("^\"((?:\\\\.|[^\"\\\\])*)\"")
        private val TEMPLATE_SUFFIXES = setOf("example", "sample", "template", "dist", "defaults")

        private val RUNTIMES = mapOf(
            "node" to Runtime(".nvmrc", setOf("package.json"), listOf("node", "--version")),
            "python" to Runtime(".python-version", setOf("pyproject.toml", "requirements.txt", "setup.py", "Pipfile"), listOf("python3", "--version")),
            "go" to Runtime(".go-version", setOf("go.mod"), listOf("go", "version")),
            "java" to Runtime(".java-version", setOf("pom.xml", "build.gradle", "build.gradle.kts"), listOf("java", "-version")),
            "ruby" to Runtime(".ruby-version", setOf("Gemfile"), listOf("ruby", "--version")),
        )

        private fun join(dir: String, name: String) = if (dir == ".") name else "$dir/$name"

        fun isEnvFile(name: String) = name == ".env" || name.startsWith(".env.") || name.endsWith(".env")

        fun isTemplate(name: String) = name.substringAfterLast('.') in TEMPLATE_SUFFIXES

        /** The variables of a dotenv file: `NAME=value`, `export NAME=value`, quoted values, `#` comments. */
        fun parse(file: String, text: String): List<EnvironmentVariable> =
            text.lines().mapIndexedNotNull { i, line -> parseLine(line)?.let { (name, value) -> EnvironmentVariable(name, value, file, i + 1) } }

        private fun parseLine(line: String): Pair<String, String>? {
            val body = line.trim().removePrefix("export ").trimStart()
            if (body.isEmpty() || body.startsWith("#") || '=' !in body) return null
            val name = body.substringBefore('=').trim().takeIf { NAME.matches(it) } ?: return null
            val raw = body.substringAfter('=').trim()
            val value = when {
                raw.startsWith('"') && QUOTED.find(raw) != null ->
                    QUOTED.find(raw)!!.groupValues[1].replace(Regex("\\\\(.)")) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }
                raw.length >= 2 && raw[0] == '\'' && raw.indexOf('\'', 1) > 0 -> raw.substring(1, raw.indexOf('\'', 1))
                // Unquoted, a ` #` starts a comment.
                else -> raw.substringBefore(" #").trim()
            }
            return name to value
        }

        /** Quotes a value that a plain dotenv line would not keep as it is. */
        private fun quote(value: String) =
            if (value.any { it.isWhitespace() || it == '#' || it == '"' || it == '\'' }) "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"" else value

        /** The first line the runtime prints about its version; empty when it is not installed. */
        private fun probe(command: List<String>): String = runCatching {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            if (!process.waitFor(5, TimeUnit.SECONDS)) { process.destroyForcibly(); return "" }
            process.inputStream.bufferedReader().readLine().orEmpty().trim()
        }.getOrDefault("")
    }
}
