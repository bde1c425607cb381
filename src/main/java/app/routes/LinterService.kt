/*
 * Keeps lint rules as YAML files named by their ids and runs at most one regex scan at a time over
 * the open folder, publishing its progress in a state flow. saveRule validates a rule before
 * writing its text, and listRules rereads the folder on each call. startScan sets a running state
 * and launches run, which records the file count and then each file's findings; the launched job
 * marks the result done or failed, and stopScan cancels it and marks it stopped. The job field is
 * read and written only under this object's lock.
 */
package app.routes

import com.altatix.client.linter.LintFinding
import com.altatix.client.linter.LintRule
import com.altatix.client.linter.LintScanProgress
import com.altatix.workspace.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import tools.jackson.databind.DeserializationFeature
import tools.jackson.dataformat.yaml.YAMLMapper
import tools.jackson.module.kotlin.kotlinModule

/**
 * Lint rules kept as YAML files (`<id>.yaml`, the text as written) in the app's [rulesDir], and
 * one scan at a time over the open folder ([root]) whose progress every watcher sees.
 */
class LinterService(private val rulesDir: Path, private val root: () -> Path?) {
    /**
     * Unknown keys in a rule file are ignored rather than making it unreadable.
     */
    private val yaml = YAMLMapper.builder().addModule(kotlinModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build()
    /**
     * With a supervisor, a failing scan does not cancel the scope, so later scans can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until the first scan; afterwards it keeps the last scan's result for currentScan and
     * new watchers.
     */
    private val scan = MutableStateFlow<LintScanProgress?>(null)
    private var job: Job? = null

    suspend fun listRules(): List<LintRule> = runInterruptible(Dispatchers.IO) {
        if (!Files.isDirectory(rulesDir)) return@runInterruptible emptyList()
        // Sorting gives a stable order; a file whose id differs from its file name is left out, so
        // every listed id can be deleted by that id.
        rulesDir.listDirectoryEntries("*.yaml").sorted().mapNotNull { file ->
            // A file edited by hand into something unreadable is skipped, not a failure of the list.
            runCatching { parse(Files.readString(file)) }.getOrNull()?.takeIf { it.id == file.nameWithoutExtension }
        }
    }

    /** Checks [text] is a whole rule with a pattern that compiles, then keeps it under its id. */
    suspend fun saveRule(text: String): LintRule {
        val rule = parse(text)
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(rulesDir)
            // The text is written as given, keeping its formatting; saving an existing id replaces
            // that file.
            Files.writeString(rulesDir.resolve("${rule.id}.yaml"), text)
        }
        return rule
    }

    suspend fun deleteRule(id: String): List<LintRule> {
        // fileOf rejects an id that is not a plain name as 404 before the disk is touched.
        val deleted = runInterruptible(Dispatchers.IO) { Files.deleteIfExists(fileOf(id)) }
        if (!deleted) throw LinterException(404, "There is no lint rule \"$id\".")
        return listRules()
    }

    fun currentScan(): LintScanProgress? = scan.value

    fun progress(): Flow<LintScanProgress?> = scan

    /** Starts scanning the files under [dirs] (the whole folder when empty) with every rule. */
    @Synchronized
    fun startScan(dirs: List<String>): LintScanProgress {
        val folder = root() ?: throw LinterException(409, "Open a folder to scan.")
        // A finished or never-started job lets a new scan begin.
        if (job?.isActive == true) throw LinterException(409, "A scan is running; stop it first.")
        val started = LintScanProgress("running", dirs, 0, 0, emptyList())
        // Set before the launch so the caller and watchers see the running state, with the old
        // findings cleared, at once.
        scan.value = started
        job = scope.launch {
            try {
                run(folder, dirs)
                scan.update { it?.copy(state = "done") }
            } catch (e: Exception) {
                // Rethrowing cancellation keeps a stopped scan from being recorded as failed;
                // stopScan marks it instead.
                if (e is CancellationException) throw e
                scan.update { it?.copy(state = "failed", error = ErrorFormatter.format(e)) }
            }
        }
        return started
    }

    suspend fun stopScan(): LintScanProgress? {
        val running = synchronized(this) { job }
        if (running?.isActive == true) {
            running.cancel()
            running.join()
            // Only a scan still running becomes stopped; one that finished or failed before the
            // cancel keeps that state.
            scan.update { if (it?.state == "running") it.copy(state = "stopped") else it }
        }
        return scan.value
    }

    private suspend fun run(folder: Path, dirs: List<String>) {
        // Rules are read and compiled once, so edits made during a scan apply only to the next
        // one.
        val rules = listRules().map { it to Regex(it.pattern) }
        // For dirs ["/src/", "."] the prefixes are ["src"]: "src/a.kt" matches but "srcx/a.kt"
        // does not, and all-empty or "." dirs scan everything.
        val prefixes = dirs.map { it.trim('/') }.filter { it.isNotEmpty() && it != "." }
        val files = runInterruptible { SourceFiles.list(folder) }
            .filter { file -> prefixes.isEmpty() || prefixes.any { file == it || file.startsWith("$it/") } }
        scan.update { it?.copy(filesTotal = files.size) }
        for (file in files) {
            val language = GrammarRegistry.nameForFile(file) ?: Path.of(file).extension
            val applied = rules.filter { (rule, _) -> rule.languages.isEmpty() || language in rule.languages }
            // A file that no rule applies to is not read, yet is still counted as done.
            val text = if (applied.isEmpty()) null else runInterruptible { SourceFiles.readText(folder.resolve(file)) }?.decodeToString()
            val found = text?.lines().orEmpty().flatMapIndexed { index, line ->
                applied.mapNotNull { (rule, regex) ->
                    regex.find(line)?.let { LintFinding(rule.id, rule.severity, rule.message, file, index + 1, it.range.first + 1, line.trim()) }
                }
            }
            // Checking here keeps a cancelled scan from counting one more file.
            currentCoroutineContext().ensureActive()
            scan.update { it?.copy(filesDone = it.filesDone + 1, findings = it.findings + found) }
        }
    }

    private fun parse(text: String): LintRule {
        val rule = try {
            yaml.readValue(text, LintRule::class.java)
        } catch (e: JacksonException) {
            // An empty document reads as null and falls through to the next error.
            throw LinterException(400, "The rule is not readable YAML: ${e.originalMessage}")
        } ?: throw LinterException(400, "The rule is empty.")
        if (!isPlainName(rule.id)) throw LinterException(400, "A rule needs an id of letters, digits, '.', '_' or '-'.")
        if (rule.message.isBlank() || rule.pattern.isEmpty()) throw LinterException(400, "A rule needs a message and a pattern.")
        // Compiling here reports a bad pattern as 400 instead of failing a later scan.
        runCatching { Regex(rule.pattern) }.onFailure { throw LinterException(400, "The pattern does not compile: ${it.message}") }
        return rule
    }

    private fun fileOf(id: String): Path {
        if (!isPlainName(id)) throw LinterException(404, "There is no lint rule \"$id\".")
        return rulesDir.resolve("$id.yaml")
    }

    // The id names the rule's file, so it stays a plain name inside the rules folder.
    private fun isPlainName(id: String) = id.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]*"))
}
