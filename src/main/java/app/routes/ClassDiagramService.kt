package app.routes

import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.DiagramClass
import com.altatix.client.response.DiagramMember
import com.altatix.workspace.CodeIndex
import java.nio.file.Path

/** Class diagrams from the index: types with their members and what they extend or implement. */
class ClassDiagramService(private val engine: CallChainFetcher) {

    /**
     * The types under the folder [path] (absolute, or relative to the open folder; blank for all),
     * or, with [focus] (a type's name or id), that type with the types just above and below it.
     * Null when no folder is open or the focus is not an indexed type.
     */
    suspend fun findDiagram(path: String, focus: String?): ClassDiagram? {
        val root = engine.root() ?: return null
        val at = IndexLookup(engine)
        val types = at.nodes().filter(IndexLookup::isType)
        val shown = if (focus != null) {
            val type = types.firstOrNull { it.id == focus } ?: types.firstOrNull { CodeIndex.nameOf(it) == focus } ?: return null
            listOf(type) + at.related(type.id, up = true) + at.related(type.id, up = false)
        } else {
            val folder = path.takeIf { it.isNotBlank() }?.let { Path.of(it) }?.let { if (it.isAbsolute && it.startsWith(root)) root.relativize(it) else it }
                ?.toString()?.replace('\\', '/')?.trim('/').orEmpty()
            types.filter { folder.isEmpty() || it.file == folder || it.file.startsWith("$folder/") }
        }
        val ids = shown.map { it.id }.toSet()
        val inherits = at.edges().filter { it.type == "inherit" && it.from in ids && it.to in ids }.groupBy({ it.from }, { it.to })
        return ClassDiagram(root.toString(), shown.distinct().map { type ->
            DiagramClass(
                type.id, CodeIndex.nameOf(type), type.file, type.startLine,
                at.members(type).map { DiagramMember(CodeIndex.nameOf(it), it.kind, it.startLine) },
                inherits[type.id].orEmpty(),
            )
        })
    }
}
