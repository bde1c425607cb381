package app.routes

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraEdge
import com.altatix.client.response.InfraNode
import com.altatix.client.response.InfraRoot
import com.altatix.client.response.InfraRootsResponse
import com.altatix.workspace.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The Terraform of the open folder, read from its `.tf` files with [Hcl]: the root modules (folders
 * of .tf files that no other folder uses as a local module), the root a file belongs to, and the
 * diagram of a root's blocks and the references between them.
 */
class RootService(private val folder: () -> Path?) {
    /** One folder of .tf files, parsed. */
    private class Dir(val dir: String, val files: Map<String, List<Hcl.Block>>) {
        val blocks get() = files.values.flatten()
        /** The folders its `module` blocks load with a local source (`./…`, `../…`). */
        fun localModules(): List<String> = blocks.filter { it.type == "module" }.mapNotNull { module ->
            module.attributes.firstOrNull { it.name == "source" }?.literal?.takeIf { it.startsWith("./") || it.startsWith("../") }
                ?.let { normalize(if (dir == ".") it else "$dir/$it") }
        }
    }

    suspend fun listRoots(): InfraRootsResponse {
        val dirs = dirs()
        val used = dirs.values.flatMap { it.localModules() }.toSet()
        return InfraRootsResponse(dirs.values.filter { it.dir !in used }.sortedBy { it.dir }.map { root(it) })
    }

    /**
     * The root whose plan includes [file]: its own folder when that is a root, the root that loads
     * it when its folder is a module, else the nearest folder above that is a root; null when none.
     */
    suspend fun rootForFile(file: String): String? {
        val dirs = dirs()
        val roots = listRoots().roots.map { it.dir }
        var dir = normalize(file.substringBeforeLast('/', "."))
        val seen = mutableSetOf<String>()
        // A module's user may itself be a module: follow the users up to a root.
        while (dir !in roots && dirs.containsKey(dir) && seen.add(dir)) {
            dir = dirs.values.firstOrNull { dir in it.localModules() }?.dir ?: break
        }
        if (dir in roots) return dir
        while (dir != ".") {
            dir = dir.substringBeforeLast('/', ".")
            if (dir in roots) return dir
        }
        return null
    }

    /** The diagram of the folder [root]; null when it holds no .tf files. */
    suspend fun diagramFor(root: String): InfraDiagram? {
        val dir = dirs()[normalize(root.ifBlank { "." })] ?: return null
        val nodes = mutableListOf<InfraNode>()
        val edges = mutableListOf<Pair<String, Pair<List<String>, String>>>()
        for ((file, blocks) in dir.files) {
            for (block in blocks) {
                val id = when (block.type) {
                    "resource" -> block.labels.takeIf { it.size == 2 }?.joinToString(".")
                    "data" -> block.labels.takeIf { it.size == 2 }?.let { "data.${it.joinToString(".")}" }
                    "module" -> block.labels.firstOrNull()?.let { "module.$it" }
                    "variable" -> block.labels.firstOrNull()?.let { "var.$it" }
                    "output" -> block.labels.firstOrNull()?.let { "output.$it" }
                    else -> null
                }
                if (id != null) {
                    val type = if (block.type == "resource" || block.type == "data") block.labels[0] else null
                    val source = block.attributes.firstOrNull { it.name == "source" }?.literal.takeIf { block.type == "module" }
                    nodes += InfraNode(id, block.type, type, block.labels.last(), file, block.line, source)
                    references(block, "").forEach { (path, attribute) -> edges += id to (path to attribute) }
                }
                // Each local is a node of its own, referring on its own.
                if (block.type == "locals") {
                    block.attributes.forEach { local ->
                        nodes += InfraNode("local.${local.name}", "local", null, local.name, file, local.line)
                        local.references.forEach { edges += "local.${local.name}" to (it to local.name) }
                    }
                }
            }
        }
        val ids = nodes.map { it.id }.toSet()
        // A reference names a node by its first steps: var.x.y is var.x, data.t.n.id is data.t.n.
        val resolved = edges.mapNotNull { (from, reference) ->
            val (path, attribute) = reference
            val to = (if (path[0] == "data") path.take(3) else path.take(2)).joinToString(".")
            InfraEdge(from, to, attribute).takeIf { to in ids && to != from }
        }.distinct()
        return InfraDiagram(dir.dir, nodes, resolved)
    }

    /** The references of [block]'s attributes and nested blocks, each with its attribute's path. */
    private fun references(block: Hcl.Block, prefix: String): List<Pair<List<String>, String>> =
        block.attributes.flatMap { a -> a.references.map { it to "$prefix${a.name}" } } +
            block.blocks.flatMap { references(it, "$prefix${it.type}.") }

    private fun root(dir: Dir): InfraRoot {
        val blocks = dir.blocks
        val terraform = blocks.filter { it.type == "terraform" }
        val backend = terraform.flatMap { it.blocks }.firstOrNull { it.type == "backend" || it.type == "cloud" }
            ?.let { if (it.type == "cloud") "cloud" else it.labels.firstOrNull() }
        val providers = (blocks.filter { it.type == "provider" }.mapNotNull { it.labels.firstOrNull() } +
            terraform.flatMap { it.blocks }.filter { it.type == "required_providers" }.flatMap { p -> p.attributes.map { it.name } } +
            blocks.filter { it.type == "resource" || it.type == "data" }.mapNotNull { it.labels.firstOrNull()?.substringBefore('_') }).distinct().sorted()
        return InfraRoot(dir.dir, dir.files.keys.sorted(), providers, backend, dir.localModules())
    }

    /** The open folder's .tf files by folder (relative, "." for the top), parsed. */
    private suspend fun dirs(): Map<String, Dir> {
        val root = folder() ?: throw HttpStatusException(409, "Open a folder first.")
        return runInterruptible(Dispatchers.IO) {
            SourceFiles.list(root).filter { it.endsWith(".tf") }.groupBy { it.substringBeforeLast('/', ".") }
                .mapValues { (dir, files) -> Dir(dir, files.associateWith { Hcl.parse(Files.readString(root.resolve(it))) }) }
        }
    }

    companion object {
        /** `a/./b/../c` as `a/c`; the top is ".". */
        fun normalize(path: String): String =
            Path.of(path).normalize().toString().replace('\\', '/').ifEmpty { "." }
    }
}
