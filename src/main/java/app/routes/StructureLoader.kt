package app.routes

import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.ServerState
import com.altatix.client.response.ServerSync
import com.altatix.client.response.StructureProject
import com.altatix.client.response.StructureResponse
import com.altatix.client.response.TreeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.runInterruptible
import stubs.toolchain.ToolDownloads

/**
 * The projects the build files among `names` (the open folder's files) declare, less the folders
 * [store] ignores. A language server is its program from the PATH, run in the project's folder.
 */
class StructureLoader(
    private val store: ProjectStore,
    private val graphs: BuildGraphService,
    private val status: Flow<IndexStatusResponse>,
) {
    // Running servers by root, project folder and language, with when each started.
    private val running = ConcurrentHashMap<String, Pair<Process, Long>>()
    private val serverChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    suspend fun buildStructure(root: Path, names: List<String>): StructureResponse {
        val ignored = store.withRoot(root)
        val modules = modules(root, names, ignored)
        val projects = modules.map { module ->
            val graphNames = modules.filter { inside(it.dir, module.dir) }.flatMap { it.dependencies.map(DeclaredDependency::scope) }
            // A file belongs to the innermost project around it.
            val languages = names.filter { file -> modules.filter { inside(file, it.dir) }.maxByOrNull { it.dir.length } == module }
                .mapNotNull(GrammarRegistry::nameForFile).filter(SERVERS::containsKey).distinct().sorted()
            StructureProject(projectId(module.dir), module.dir, module.name, module.build, graphNames.distinct().sorted(), languages.map { server(root, module.dir, it) })
        }
        return StructureResponse(root.toString(), projects, ignored)
    }

    /** The project's files, relative to its folder, without the ignored folders. */
    suspend fun buildTree(root: Path, names: List<String>, project: String): TreeResponse {
        val ignored = store.withRoot(root)
        val dir = find(root, names, project).dir
        val files = names.filter { inside(it, dir) && ignored.none { folder -> inside(it, folder) } }
        return TreeResponse(root.resolve(dir).toString(), files.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") })
    }

    /** [graph] ("all" for every scope) of the project and the modules under it. */
    suspend fun buildDependencies(root: Path, names: List<String>, project: String, graph: String): DependencyGraph =
        graphs.graphOf(modules(root, names, store.withRoot(root)), find(root, names, project).dir, graph.takeUnless { it == "all" })

    suspend fun buildServerSyncs(root: Path, names: List<String>): List<ServerSync> =
        buildStructure(root, names).projects.flatMap { project ->
            project.servers.filter { it.state == "running" }.map {
                ServerSync(project.id, it.language, it.state, running[key(root, project.dir, it.language)]?.second ?: 0)
            }
        }

    /** A signal on each ready index (files may have changed) and each server started or stopped. */
    fun changeFlow(): Flow<Unit> = merge(IndexStatusFlow(status).map { }, serverChanges)

    /** Restarts the project's running servers, so they read its build files again. */
    suspend fun sync(root: Path, names: List<String>, id: String): StructureResponse {
        val dir = find(root, names, id).dir
        SERVERS.keys.filter { running[key(root, dir, it)] != null }.forEach { switch(root, dir, it, false); switch(root, dir, it, true) }
        return buildStructure(root, names)
    }

    suspend fun runServer(root: Path, names: List<String>, project: String, language: String, on: Boolean): StructureResponse {
        switch(root, find(root, names, project).dir, language, on)
        return buildStructure(root, names)
    }

    /** A server not on the PATH needs a download. */
    suspend fun installServer(root: Path, names: List<String>, language: String, project: String): StructureResponse {
        find(root, names, project)
        val program = command(language).first()
        if (onPath(program) == null) ToolDownloads.download(program)
        return buildStructure(root, names)
    }

    private suspend fun modules(root: Path, names: List<String>, ignored: List<String>): List<BuildModule> =
        runInterruptible(Dispatchers.IO) { BuildFiles.read(root, names) }.filter { module -> ignored.none { inside(module.dir, it) } }

    private suspend fun find(root: Path, names: List<String>, id: String): BuildModule =
        modules(root, names, store.withRoot(root)).firstOrNull { projectId(it.dir) == id }
            ?: throw HttpStatusException(404, "There is no project $id in the open folder.")

    private fun server(root: Path, dir: String, language: String): ServerState {
        val program = command(language).first()
        val state = when {
            running[key(root, dir, language)]?.first?.isAlive == true -> "running"
            onPath(program) == null -> "unavailable"
            else -> "stopped"
        }
        return ServerState(language, program, state)
    }

    /** Starts (the server talks over stdin and stdout, so its open stdin keeps it alive) or stops a server. */
    private suspend fun switch(root: Path, dir: String, language: String, on: Boolean) {
        val key = key(root, dir, language)
        val command = command(language)
        if (on && running[key]?.first?.isAlive != true) {
            val program = onPath(command.first()) ?: throw HttpStatusException(409, "${command.first()} is not on the PATH: install it first.")
            running[key] = runInterruptible(Dispatchers.IO) {
                ProcessBuilder(listOf(program.toString()) + command.drop(1)).directory(root.resolve(dir).toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            } to System.currentTimeMillis()
        }
        if (!on) running.remove(key)?.first?.let { process ->
            runInterruptible(Dispatchers.IO) { process.destroy(); if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly() }
        }
        serverChanges.tryEmit(Unit)
    }

    private fun command(language: String): List<String> =
        SERVERS[language] ?: throw HttpStatusException(404, "No language server is known for $language.")

    private fun key(root: Path, dir: String, language: String) = "$root|$dir|$language"

    private fun onPath(program: String): Path? =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map { Path.of(it, program) }.firstOrNull(Files::isExecutable)

    private companion object {
        // The usual server of each language the index reads, as Debian, npm or the language's tools install it.
        val SERVERS = mapOf(
            "kotlin" to listOf("kotlin-language-server"), "java" to listOf("jdtls"), "python" to listOf("pylsp"), "go" to listOf("gopls"),
            "javascript" to listOf("typescript-language-server", "--stdio"), "typescript" to listOf("typescript-language-server", "--stdio"),
        )
    }
}
