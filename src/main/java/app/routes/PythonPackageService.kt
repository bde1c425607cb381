/*
 * Turns the .py files of an open folder into dotted module names, picks those under the requested
 * package, and answers with its direct modules, each scanned by regex for top-level classes,
 * functions and imports, plus the names of its direct subpackages.
 */
package app.routes

import com.altatix.client.request.PythonPackageRequest
import com.altatix.client.response.PythonModuleResponse
import com.altatix.client.response.PythonPackageResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A Python package of the open folder: its modules' top-level classes, functions and imports, and
 * its subpackages. Dotted names start at the top of a chain of `__init__.py` folders, so
 * `src/app/models.py` is `app.models` when only `app` has one.
 */
class PythonPackageService {

    suspend fun buildStructure(folder: Path, files: List<String>, request: PythonPackageRequest): PythonPackageResponse = runInterruptible(Dispatchers.IO) {
        val sources = files.filter { it.endsWith(".py") }.toSet()
        // Files that resolve to the same dotted name collapse to one, the later in files winning.
        val named = sources.associateBy { moduleName(it, sources) }
        val wanted = request.name.trim()
        val inside = named.filterKeys { wanted.isEmpty() || it == wanted || it.startsWith("$wanted.") }
        if (inside.isEmpty()) throw HttpStatusException(404, "The open folder has no Python package $wanted")
        // "app" gives depth 1, so modules are names of at most two parts (app, app.models) and
        // app.sub.mod is listed as package app.sub; an empty name gives 0, listing top-level
        // modules and packages.
        val depth = if (wanted.isEmpty()) 0 else wanted.count { it == '.' } + 1
        val modules = inside.filterKeys { it.split('.').size <= depth + 1 }.toSortedMap().map { (name, path) ->
            val text = Files.readString(folder.resolve(path))
            PythonModuleResponse(
                name, path,
                topLevelClass.findAll(text).map { it.groupValues[1] }.toList(),
                topLevelDef.findAll(text).map { it.groupValues[1] }.toList(),
                imports.findAll(text).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.distinct().toList(),
            )
        }
        val packages = inside.keys.filter { it.split('.').size > depth + 1 }.map { it.split('.').take(depth + 1).joinToString(".") }.distinct().sorted()
        PythonPackageResponse(wanted, modules, packages)
    }

    private fun moduleName(path: String, sources: Set<String>): String {
        val parts = path.removeSuffix(".py").split('/')
        var start = parts.size - 1
        // For src/app/models.py with only src/app/__init__.py, start falls from 2 to 1, giving
        // app.models; that __init__.py itself gives app.
        while (start > 0 && "${parts.subList(0, start).joinToString("/")}/__init__.py" in sources) start--
        return parts.drop(start).filter { it != "__init__" }.joinToString(".").ifEmpty { parts.last() }
    }

    private companion object {
        /**
         * Only column-zero class and def lines match, so methods and nested functions are left
         * out; imports may be indented, and only the first name after import is captured.
         */
        val topLevelClass = Regex("""(?m)^class\s+(\w+)""")
        val topLevelDef = Regex("""(?m)^(?:async\s+)?def\s+(\w+)""")
        val imports = Regex("""(?m)^\s*(?:from\s+([\w.]+)\s+import|import\s+([\w.]+))""")
    }
}
