package app.routes

import com.altatix.client.response.BuildProblemResponse
import com.altatix.client.response.FixPreviewResponse
import com.altatix.client.response.SweepResponse
import com.altatix.client.response.WarningFixResponse
import com.altatix.client.response.WarningResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Warning sweeps of the open folder: a sweep runs [WarningChecks] over the source files in its
 * scope in the background and adds the compiler warnings of the build units asked for
 * ([buildProblems], the builder's last builds). A fix edits the file through [codeService], so it
 * is in the edit log and can be undone. Sweeps and fixes are kept for this run of the server.
 */
class WarningService(
    private val codeService: CodeService,
    private val buildProblems: (Path) -> List<BuildProblemResponse>,
) {
    // Sweeps by folder, oldest first.
    private val sweeps = MutableStateFlow<Map<Path, List<SweepResponse>>>(emptyMap())
    private val fixes = ConcurrentHashMap<Path, MutableList<WarningFixResponse>>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val nextId = AtomicLong()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The warnings of the folder's last sweep. */
    fun listWarnings(folder: Path): List<WarningResponse> = sweepsOf(folder).lastOrNull()?.warnings.orEmpty()

    /** Starts a sweep of [files] (the folder's, relative) under [scope]; answers it as it starts. */
    fun openSweep(folder: Path, files: List<String>, scope: String, scan: Boolean, units: List<String>): SweepResponse {
        val prefix = scope.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        val id = nextId.incrementAndGet().toString()
        val compiler = buildProblems(folder).filter { it.severity == "warning" && it.unit in units && it.file.startsWith(prefix) }
            .mapIndexed { i, p -> WarningResponse("$id.c$i", p.file, p.line, p.column ?: 1, "compiler", p.message, false, p.unit) }
        val sweep = SweepResponse(id, "running", prefix.trimEnd('/'), System.currentTimeMillis(), null, 0, compiler)
        put(folder, sweep)
        val targets = if (scan) files.filter { it.startsWith(prefix) } else emptyList()
        jobs[id] = this.scope.launch {
            for (file in targets) {
                ensureActive()
                val text = runInterruptible { runCatching { Files.readString(folder.resolve(file)) }.getOrNull() }
                val found = text?.let { WarningChecks.check(file, it) }.orEmpty().map { it.copy(id = "$id.$file.${it.id}") }
                change(folder, id) { it.copy(files = it.files + 1, warnings = it.warnings + found) }
            }
            change(folder, id) { if (it.state == "running") it.copy(state = "done", finishedAt = System.currentTimeMillis()) else it }
            jobs.remove(id)
        }
        return sweep
    }

    /** Stops the folder's running sweeps; answers the folder's sweeps. */
    fun stop(folder: Path): List<SweepResponse> {
        for (sweep in sweepsOf(folder).filter { it.state == "running" }) {
            jobs.remove(sweep.id)?.cancel()
            change(folder, sweep.id) { it.copy(state = "stopped", finishedAt = System.currentTimeMillis()) }
        }
        return sweepsOf(folder)
    }

    /** Fixes the fixable [ids] among the folder's sweeps, one edit per file; files no longer among [files] are refused. */
    suspend fun fixWarnings(folder: Path, files: List<String>, ids: List<String>): List<WarningFixResponse> {
        val all = sweepsOf(folder).flatMap { sweep -> sweep.warnings.map { sweep.id to it } }.associateBy { it.second.id }
        val asked = ids.map { all[it] ?: throw WarningsException(404, "There is no warning $it.") }
        asked.firstOrNull { !it.second.fixable }?.let { throw WarningsException(400, "Warning ${it.second.id} has no fix.") }
        return asked.groupBy { it.second.file }.map { (path, warnings) ->
            if (path !in files) throw WarningsException(404, "$path is no longer in the open folder.")
            val file = codeService.readFile(path)
            val edit = codeService.saveFile(path, WarningChecks.fix(file.text, warnings.map { it.second }), file.version)
            val fix = WarningFixResponse(edit.id, path, warnings.first().first, warnings.map { it.second.id }, edit.time)
            fixes.getOrPut(folder) { mutableListOf() }.apply { synchronized(this) { add(fix) } }
            fix
        }
    }

    /** Undoes the last fix of [path] not undone yet. */
    suspend fun undoFix(folder: Path, path: String): WarningFixResponse {
        val list = fixes[folder]
        val fix = list?.let { synchronized(it) { it.lastOrNull { fix -> fix.path == path && !fix.undone } } }
            ?: throw WarningsException(404, "No fix of $path to undo.")
        codeService.undoEdit(fix.edit)
        return fix.copy(undone = true).also { undone -> synchronized(list) { list[list.indexOf(fix)] = undone } }
    }

    /** What fixing [path]'s fixable warnings of [sweepId] (by default the last sweep with any) would change. */
    suspend fun getFix(folder: Path, path: String, sweepId: String?): FixPreviewResponse {
        val sweep = sweepsOf(folder).lastOrNull { s -> if (sweepId != null) s.id == sweepId else s.warnings.any { it.file == path && it.fixable } }
            ?: throw WarningsException(404, "No sweep has a fix for $path.")
        val warnings = sweep.warnings.filter { it.file == path && it.fixable }
        val text = codeService.readFile(path).text
        return FixPreviewResponse(path, sweep.id, warnings, text, WarningChecks.fix(text, warnings))
    }

    /** The folder's fixes, newest first. */
    fun history(folder: Path): List<WarningFixResponse> = fixes[folder].orEmpty().let { synchronized(it) { it.reversed() } }

    fun getSweep(folder: Path, id: String): SweepResponse =
        sweepsOf(folder).firstOrNull { it.id == id } ?: throw WarningsException(404, "There is no sweep $id.")

    /** Every folder's sweeps, again on each change. */
    fun sweepFlow(): Flow<List<SweepResponse>> = sweeps.map { it.values.flatten() }

    private fun sweepsOf(folder: Path): List<SweepResponse> = sweeps.value[folder].orEmpty()

    private fun put(folder: Path, sweep: SweepResponse) = sweeps.update { it + (folder to sweepsOf(folder, it) + sweep) }

    private fun change(folder: Path, id: String, how: (SweepResponse) -> SweepResponse) =
        sweeps.update { all -> all + (folder to sweepsOf(folder, all).map { if (it.id == id) how(it) else it }) }

    private fun sweepsOf(folder: Path, all: Map<Path, List<SweepResponse>>) = all[folder].orEmpty()
}
