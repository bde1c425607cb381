package app.routes

import com.altatix.mcp.McpPrompt
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Tools backed by Ninku's index. A call that names a folder is refused
 * when Ninku has an unrelated folder open.
 */
class NinkuWorkspace(
    /** The folder Ninku has open right now, or null when none is. */
    private val workingDirectory: () -> Path?,
    private val indexItems: () -> List<Contributor>,
    /** More items, listed after [indexItems]; none by default. */
    private val reviewItems: () -> List<Contributor> = { emptyList() },
    /** Prompts for common jobs about the open workspace. */
    override val prompts: List<McpPrompt> = McpPrompts.all(),
) : ToolProvider {
    /** [indexItems] followed by [reviewItems]. */
    val allItems: List<Contributor> get() = indexItems() + reviewItems()

    /**
     * null when [context] may query: it names no folder (or one that is not a
     * valid path), or a folder that contains or lies inside Ninku's open one.
     * Otherwise an error for the model to echo to the user.
     */
    fun checkFolderMatch(context: RequestContext): String? {
        // This runs before the request's folder is read, so with nothing open every call is
        // refused, even one naming no folder.
        val open = workingDirectory()
            ?: return "Ninku has no folder open. Open the folder you are working in, in Ninku, then call again."
        // A request with no folder, or one that is not a valid path, is let through unchecked.
        val working = resolvePath(context) ?: return null
        // Path.startsWith compares whole name elements, so /a/bc is not inside /a/b. Both
        // directions pass: the named folder may be a parent or a child of the open one.
        if (working.startsWith(open) || open.startsWith(working)) return null
        return "Ninku has $open open, not $working. Open $working in Ninku first (its folder switcher), then call again."
    }

    /**
     * Describes what Ninku indexed and which tools answer what better than grep.
     */
    fun describeWorkspace(context: RequestContext): String {
        val open = workingDirectory()
        val indexed = ("Ninku has indexed the codebase: its static call graph across " +
            "every language, each class's structure, the codebase map's layers and modules, " +
            "the tests of each file, and Git changes read as review cases. Use these tools " +
            "for what grep and reading files answer badly: who calls a function and what it " +
            "calls (find_references), what a change reaches (describe_impact), which tests " +
            "exercise a file (find_tests), how the codebase is laid out (describe_architecture, " +
            "describe_start_here), the chain of calls between two places (connection_path). " +
            "Keep reading and editing files with your own tools. A symbol_id from one tool " +
            "is what the others take.")
        // The description is returned even with no folder open. Only the leading sentence changes.
        return if (open == null) "No folder is open in Ninku yet: the tools answer once one is. $indexed"
        else "Ninku has $open open; paths are relative to it. $indexed"
    }

    private fun resolvePath(context: RequestContext): Path? =
        context.folder()?.let { path ->
            try {
                // A relative folder is resolved against this process's current directory, then
                // normalized so "." and ".." cannot dodge the containment check.
                Path.of(path).toAbsolutePath().normalize()
            } catch (error: InvalidPathException) {
                null
            }
        }
}
