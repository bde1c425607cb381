package app.routes

import com.altatix.client.response.PythonPageResponse

/**
 * Finds the web page that the code at a line of a Python file serves: the function around the
 * line (from the index) and the Flask/FastAPI route decorator on it
 * (`@app.route("/x")`, `@router.get("/x")`).
 */
class PythonPageFinder(private val engine: CallChainFetcher) {

    suspend fun findPage(file: String, line: Int): PythonPageResponse {
        val lines = engine.readFile(file).decodeToString().lines()
        val function = engine.outline(file)
            .filter { (it.kind == "function" || it.kind == "method") && line in it.startLine..it.endLine }
            .minByOrNull { it.endLine - it.startLine }
            ?: return PythonPageResponse(file, line, null, null, emptyList(), null)
        // Decorators sit above the def; the index may start the symbol at them or at the def.
        val defLine = (function.startLine - 1 until lines.size).firstOrNull { lines[it].trimStart().let { t -> t.startsWith("def ") || t.startsWith("async def ") } }
            ?: (function.startLine - 1)
        val decorators = (defLine - 1 downTo 0).asSequence().map { lines[it].trim() }.takeWhile { it.startsWith("@") }
        for (decorator in decorators) {
            val route = decoratorRoute.find(decorator) ?: continue
            val verb = route.groupValues[1].lowercase()
            val methods = if (verb == "route" || verb == "api_route")
                Regex("""['"](\w+)['"]""").findAll(decorator.substringAfter("methods", "")).map { it.groupValues[1].uppercase() }.toList().ifEmpty { listOf("GET") }
            else listOf(verb.uppercase())
            val framework = if (verb == "route") "flask" else "fastapi"
            return PythonPageResponse(file, line, function.name, route.groupValues[2], methods, framework)
        }
        return PythonPageResponse(file, line, function.name, null, emptyList(), null)
    }

    private companion object {
        val decoratorRoute = Regex("""^@\w+(?:\.\w+)*\.(route|api_route|get|post|put|patch|delete)\(\s*[rf]?['"]([^'"]*)['"]""")
    }
}
