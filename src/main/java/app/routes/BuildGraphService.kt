package app.routes

import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyNode
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The build graph of the open folder: its projects and what each declares it depends on. */
class BuildGraphService {
    suspend fun buildGraph(path: Path, files: List<String>): DependencyGraph =
        runInterruptible(Dispatchers.IO) { graphOf(BuildFiles.read(path, files), "", null) }

    /** The modules at or under [dir] in [scope] (null: all); a dependency on a module of the same build links to it. */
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
}
