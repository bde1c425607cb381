package com.altatix.apidoc

import app.routes.ApiDocException
import app.routes.CallChainFetcher

/**
 * The OpenAPI document assembled from the open folder's code: the HTTP routes its sources declare
 * in the common forms (Spring's `@GetMapping`, ktor's and Express's `get("/x")`, FastAPI's
 * `@app.get`, Flask's `@app.route`). Only what the declarations say is written down: the method,
 * the path and its parameters, and where each was found.
 */
class ApiDocManager(private val workspace: CallChainFetcher) {
    class Assembled(val document: Map<String, Any>)

    /** Changes whenever the indexed files do, so a document kept for the old one is not reused. */
    fun fingerprint(): String = workspace.indexStatus().let { "${it.root}@${it.snapshot}#${it.files}" }

    suspend fun assemble(): Assembled {
        val root = workspace.root() ?: throw ApiDocException(409, "Open a folder to read its API from the code.")
        val paths = sortedMapOf<String, MutableMap<String, Any>>()
        val sources = workspace.tree().files
            .filter { it.substringAfterLast('.') in sourceTypes && !excludedDirs.containsMatchIn(it) }
        for (file in sources) {
            val text = runCatching { workspace.readFile(file) }.getOrNull()?.takeIf { it.size <= MAX_BYTES }?.toString(Charsets.UTF_8) ?: continue
            for ((method, path, offset) in routesIn(text)) {
                val template = path.replace(flaskParam, "{$1}").replace(expressParam, "{$1}")
                val line = text.substring(0, offset).count { it == '\n' } + 1
                paths.getOrPut(template) { linkedMapOf() }.putIfAbsent(method, operation(method, template, "$file:$line"))
            }
        }
        if (paths.isEmpty()) throw ApiDocException(422, "No HTTP routes are declared in the code of $root.")
        return Assembled(
            linkedMapOf(
                "openapi" to "3.0.3",
                "info" to mapOf("title" to (root.fileName?.toString() ?: "app"), "version" to fingerprint()),
                "paths" to paths,
            ),
        )
    }

    /** Each declared route's method (lower case), path and where in [text] it was declared. */
    private fun routesIn(text: String): List<Triple<String, String, Int>> =
        springMapping.findAll(text).map { Triple(it.groupValues[1].lowercase(), it.groupValues[2], it.range.first) }.toList() +
            methodCall.findAll(text).map { Triple(it.groupValues[1].lowercase(), it.groupValues[2], it.range.first) } +
            flaskRoute.findAll(text).flatMap { match ->
                // Flask answers GET alone unless the declaration lists its methods.
                val methods = Regex("[A-Za-z]+").findAll(match.groupValues[2]).map { it.value.lowercase() }.toList().ifEmpty { listOf("get") }
                methods.map { Triple(it, match.groupValues[1], match.range.first) }
            }

    private fun operation(method: String, template: String, source: String): Map<String, Any> = linkedMapOf(
        "summary" to "${method.uppercase()} $template",
        "parameters" to pathParam.findAll(template).map {
            mapOf("name" to it.groupValues[1], "in" to "path", "required" to true, "schema" to mapOf("type" to "string"))
        }.toList(),
        "responses" to mapOf("default" to mapOf("description" to "Not described in the code.")),
        "x-source" to source,
    )

    private companion object {
        const val MAX_BYTES = 1_048_576
        val sourceTypes = setOf("kt", "java", "js", "mjs", "ts", "py", "go", "rb")
        val excludedDirs = Regex("(?:^|/)(?:node_modules|build|dist|vendor|\\.venv|venv|target|test|tests)/")
        val springMapping = Regex("@(Get|Post|Put|Delete|Patch)Mapping\\s*\\(\\s*(?:(?:value|path)\\s*=\\s*)?\\{?\\s*\"(/[^\"]*)\"")
        val methodCall = Regex("(?<![\\w])(?:[\\w@]+\\.)?(get|post|put|delete|patch|GET|POST|PUT|DELETE|PATCH)\\s*\\(\\s*['\"`](/[^'\"`\\s]*)['\"`]")
        val flaskRoute = Regex("\\.route\\s*\\(\\s*['\"](/[^'\"]*)['\"](?:[^)]*methods\\s*=\\s*[\\[(]([^\\])]*))?")
        val expressParam = Regex(":([A-Za-z_]\\w*)")
        val flaskParam = Regex("<(?:\\w+:)?([A-Za-z_]\\w*)>")
        val pathParam = Regex("\\{([^}/]+)}")
    }
}
