package com.altatix.apidoc

import app.routes.ApiDocException
import app.routes.CallChainFetcher
import app.routes.CandidateFilter
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.ApiSpecImportRequest
import com.altatix.client.request.OperationDescriptionRequest
import dev.langchain4j.model.chat.ChatModel
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Json31
import io.swagger.v3.core.util.Yaml31
import io.swagger.v3.parser.core.models.ParseOptions
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The OpenAPI document assembled from the open folder's code: the HTTP routes its sources declare
 * in the common forms (Spring's `@GetMapping`, ktor's and Express's `get("/x")`, FastAPI's
 * `@app.get`, Flask's `@app.route`). Only what the declarations say is written down: the method,
 * the path and its parameters, and where each was found.
 */
class ApiDocManager(
    private val workspace: CallChainFetcher,
    // Where imported specs are kept, and the model that words an operation's description; the test
    // pilot's reader builds documents only and passes neither.
    private val specsDir: Path? = null,
    private val model: ChatModel? = null,
) {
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

    /** The spec files of the open folder and the imported specs, each a source [generate] takes. */
    suspend fun listSpecs(): Map<String, Any> {
        val files = workspace.root()?.let { _ ->
            workspace.tree().files.filter { specFileName.matches(it.substringAfterLast('/').lowercase()) && !excludedDirs.containsMatchIn(it) }.sorted()
        }.orEmpty()
        val imported = runInterruptible(Dispatchers.IO) {
            specsDir?.takeIf { Files.isDirectory(it) }?.let { dir -> Files.list(dir).use { s -> s.map { it.fileName.toString().removeSuffix(".json") }.sorted().toList() } }
        }.orEmpty()
        return mapOf(
            "specs" to listOf(mapOf("source" to "code", "kind" to "code")) +
                files.map { mapOf("source" to it, "kind" to "file") } +
                imported.map { mapOf("source" to it, "kind" to "imported") },
        )
    }

    /** The document [request] names: assembled from the code, read from a folder file, or an imported spec. */
    suspend fun generate(request: ApiDocRequest): Map<String, Any> {
        val source = request.source.ifBlank { "code" }
        if (source == "code") return assemble().document
        val kept = specsDir?.resolve("$source.json")?.takeIf { safeName.matches(source) && Files.isRegularFile(it) }
        val text = if (kept != null) {
            runInterruptible(Dispatchers.IO) { Files.readString(kept) }
        } else {
            workspace.root() ?: throw ApiDocException(409, "Open a folder to read its API documents.")
            val bytes = runCatching { workspace.readFile(source) }.getOrElse { throw ApiDocException(404, "$source is neither a file of the folder nor an imported spec.") }
            if (bytes.size > MAX_BYTES) throw ApiDocException(422, "$source is larger than 1 MB.")
            bytes.toString(Charsets.UTF_8)
        }
        return runInterruptible(Dispatchers.IO) { parse(text, source) }
    }

    /** Checks that [request]'s text is an OpenAPI or Swagger document and keeps it, as OpenAPI 3, under its name. */
    suspend fun importSpec(request: ApiSpecImportRequest): Map<String, Any> {
        val dir = specsDir ?: throw ApiDocException(503, "Imported specs have no store here.")
        if (!safeName.matches(request.name)) throw ApiDocException(400, "Name the spec with letters, digits, '.', '-' or '_'.")
        val document = runInterruptible(Dispatchers.IO) {
            parse(request.text, request.name).also {
                Files.createDirectories(dir)
                Files.writeString(dir.resolve("${request.name}.json"), Json31.mapper().writeValueAsString(it))
            }
        }
        return mapOf("source" to request.name, "kind" to "imported", "operations" to operationsOf(document).size)
    }

    /** The routes one file of the folder declares, each with its line; 404 for a file the folder does not hold. */
    suspend fun listRoutes(file: String): Map<String, Any> {
        if (file.isBlank()) throw ApiDocException(400, "Name the file whose routes to list.")
        workspace.root() ?: throw ApiDocException(409, "Open a folder to read its routes.")
        if (file !in workspace.tree().files) throw ApiDocException(404, "$file is not a file of the open folder.")
        val text = workspace.readFile(file).toString(Charsets.UTF_8)
        return mapOf("file" to file, "routes" to declared(file, text).map { (method, path, source) ->
            mapOf("method" to method.uppercase(), "path" to path, "line" to source.substringAfterLast(':').toInt())
        })
    }

    /** Every operation the code declares, from the same reading as the document. */
    suspend fun listEndpoints(): Map<String, Any> {
        val document = try {
            assemble().document
        } catch (e: ApiDocException) {
            // A folder without routes has no endpoints; other failures (no folder) are answered as they are.
            if (e.statusCode() == 422) return mapOf("endpoints" to emptyList<Any>()) else throw e
        }
        return mapOf("endpoints" to operationsOf(document).map { (method, path, op) ->
            mapOf("method" to method.uppercase(), "path" to path, "source" to op["x-source"])
        })
    }

    /** The app's pages, found as the demo studio finds them (page files and client-side routes). */
    suspend fun listPages(): Map<String, Any> {
        workspace.root() ?: throw ApiDocException(409, "Open a folder to read its pages.")
        val filter = CandidateFilter()
        val files = workspace.tree().files.filter { filter.includes(it) }
        val texts = files.take(MAX_FILES).mapNotNull { f ->
            runCatching { workspace.readFile(f) }.getOrNull()?.takeIf { it.size <= MAX_BYTES }?.let { f to it.toString(Charsets.UTF_8) }
        }
        val pages = filter.candidates(texts, files.size > MAX_FILES).candidates.filter { it.kind == "page" }
        return mapOf("pages" to pages.map { mapOf("path" to it.path, "file" to it.file, "line" to it.line, "framework" to it.framework) })
    }

    /**
     * The operations added and removed between two git revisions of the folder: [head] blank compares
     * against the working tree, [base] blank means HEAD.
     */
    suspend fun compareContract(base: String, head: String): Map<String, Any> {
        val root = workspace.root() ?: throw ApiDocException(409, "Open a folder to compare its API.")
        val from = base.ifBlank { "HEAD" }
        for (rev in listOf(from, head).filter { it.isNotBlank() }) {
            if (rev.startsWith("-")) throw ApiDocException(400, "$rev is not a revision.")
        }
        val before = runInterruptible(Dispatchers.IO) { operationsAt(root, from) }
        val after = if (head.isBlank()) {
            runCatching { operationsOf(assemble().document).associate { (m, p, op) -> "${m.uppercase()} $p" to op["x-source"].toString() } }
                .getOrElse { if (it is ApiDocException && it.statusCode() == 422) emptyMap() else throw it }
        } else {
            runInterruptible(Dispatchers.IO) { operationsAt(root, head) }
        }
        return mapOf(
            "base" to from,
            "head" to head.ifBlank { "working tree" },
            "added" to (after.keys - before.keys).sorted().map { mapOf("operation" to it, "source" to after[it]) },
            "removed" to (before.keys - after.keys).sorted().map { mapOf("operation" to it, "source" to before[it]) },
            "unchanged" to (after.keys intersect before.keys).size,
        )
    }

    /**
     * What the document says of one operation and, for code, the lines that declare it; the model's
     * wording is attached as a note, never taken for the description itself.
     */
    suspend fun describeOperation(request: OperationDescriptionRequest): Map<String, Any?> {
        val document = generate(ApiDocRequest(request.source))
        val method = request.method.lowercase()
        val (_, path, op) = operationsOf(document).firstOrNull { it.first == method && it.second == request.path }
            ?: throw ApiDocException(404, "${request.method.uppercase()} ${request.path} is not in the document.")
        val declaration = (op["x-source"] as? String)?.let { source ->
            val file = source.substringBeforeLast(':')
            val line = source.substringAfterLast(':').toIntOrNull() ?: 1
            runCatching { workspace.readFile(file).toString(Charsets.UTF_8) }.getOrNull()?.lines()
                ?.let { it.subList((line - 1).coerceIn(0, it.size), (line + 14).coerceAtMost(it.size)).joinToString("\n") }
        }
        val summary = "${method.uppercase()} $path" + (op["summary"] as? String)?.let { " — $it" }.orEmpty()
        val note = model?.let { m ->
            runInterruptible(Dispatchers.IO) {
                m.chat("Describe this HTTP operation of the app for its API documentation, in two sentences.\n$summary\nParameters: ${op["parameters"]}\n" + declaration?.let { "Code:\n$it" }.orEmpty())
            }
        }
        return linkedMapOf(
            "method" to method.uppercase(), "path" to path, "summary" to summary,
            "parameters" to op["parameters"], "source" to op["x-source"], "declaration" to declaration, "note" to note,
        )
    }

    /** The document [request] names, written as JSON or, for "yaml", YAML. */
    suspend fun export(request: ApiDocRequest, format: String): String {
        val document = generate(request)
        return if (format == "yaml") Yaml31.pretty(document) else Json31.pretty(document)
    }

    /** Where each declared route of [text] (the file [file]) is: method, path template, `file:line`. */
    private fun declared(file: String, text: String): List<Triple<String, String, String>> =
        routesIn(text).map { (method, path, offset) ->
            Triple(method, path.replace(flaskParam, "{$1}").replace(expressParam, "{$1}"), "$file:${text.substring(0, offset).count { it == '\n' } + 1}")
        }

    /** The code's operations at git revision [rev] of [root], read with `git show`, keyed "METHOD path". */
    private fun operationsAt(root: Path, rev: String): Map<String, String> {
        val files = git(root, "ls-tree", "-r", "--name-only", rev).lines()
            .filter { it.substringAfterLast('.') in sourceTypes && !excludedDirs.containsMatchIn(it) }.take(MAX_FILES)
        val found = sortedMapOf<String, String>()
        for (file in files) {
            val text = runCatching { git(root, "show", "$rev:$file") }.getOrNull()?.takeIf { it.length <= MAX_BYTES } ?: continue
            declared(file, text).forEach { (m, p, source) -> found.putIfAbsent("${m.uppercase()} $p", source) }
        }
        return found
    }

    private fun git(root: Path, vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "-C", root.toString()) + args).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw ApiDocException(504, "git ${args.first()} did not finish in 30 seconds.")
        }
        if (process.exitValue() != 0) throw ApiDocException(422, "git ${args.first()} failed: ${out.lineSequence().firstOrNull().orEmpty()}")
        return out
    }

    /** The (method, path, operation) of [document]'s paths, in document order. */
    @Suppress("UNCHECKED_CAST")
    private fun operationsOf(document: Map<String, Any>): List<Triple<String, String, Map<String, Any?>>> =
        (document["paths"] as? Map<String, Any?>).orEmpty().flatMap { (path, item) ->
            (item as? Map<String, Any?>).orEmpty().filterKeys { it in httpMethods }.map { (m, op) -> Triple(m, path, (op as? Map<String, Any?>).orEmpty()) }
        }

    @Suppress("UNCHECKED_CAST")
    private fun parse(text: String, source: String): Map<String, Any> {
        val options = ParseOptions().apply { isResolve = false }
        val result = OpenAPIParser().readContents(text, null, options)
        val document = result.openAPI
            ?: throw ApiDocException(422, "$source is not an OpenAPI or Swagger document" + result.messages?.firstOrNull()?.let { ": $it" }.orEmpty() + ".")
        return Json31.mapper().convertValue(document, LinkedHashMap::class.java) as Map<String, Any>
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
        const val MAX_FILES = 2_000
        val specFileName = Regex("(openapi|swagger|api-docs?)([._-][\\w.-]*)?\\.(json|ya?ml)")
        val safeName = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,79}")
        val httpMethods = setOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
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
