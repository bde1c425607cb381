package app.routes

import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyNode
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The build graph of the open folder: its projects and what each declares it depends on. */
class BuildGraphService {
    /** Every module of the build files among [files] and all their dependencies. */
    suspend fun buildGraph(path: Path, files: List<String>): DependencyGraph =
        runInterruptible(Dispatchers.IO) { graphOf(BuildFiles.read(path, files), "", null) }

    /**
     * The graph of the modules at or under [dir], in [scope] (every scope when null). A dependency
     * on another module of the same build is an edge to that module; the rest are external.
     */
    fun graphOf(modules: List<BuildModule>, dir: String, scope: String?): DependencyGraph {
        val byKey = modules.associateBy { it.build to it.key }
        val nodes = LinkedHashMap<String, DependencyNode>()
        val edges = mutableListOf<DependencyEdge>()
        for (module in modules.filter { inside(it.dir, dir) }) {
            val id = projectId(module.dir)
            nodes.getOrPut(id) { DependencyNode(id, module.name, "module") }
            for (dependency in module.dependencies.filter { scope == null || it.scope == scope }) {
                val local = byKey[module.build to dependency.name]
                val to = local?.let { projectId(it.dir) } ?: dependency.name
                nodes.getOrPut(to) { local?.let { DependencyNode(to, it.name, "module") } ?: DependencyNode(to, to, "external", dependency.version) }
                edges += DependencyEdge(id, to, dependency.scope)
            }
        }
        return DependencyGraph(projectId(dir), scope ?: "all", nodes.values.toList(), edges)
    }

    companion object {
        /** A project's id: its folder relative to the root, "." for the root itself. */
        fun projectId(dir: String): String = dir.ifEmpty { "." }

        /** Whether [path] is the folder [dir] or inside it ("" is the root, holding everything). */
        fun inside(path: String, dir: String): Boolean = dir.isEmpty() || path == dir || path.startsWith("$dir/")
    }
}
