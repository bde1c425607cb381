package com.altatix.cli.testpilot

import app.routes.ApiDocException
import app.routes.CallChainFetcher
import app.routes.DocsSummarizer
import app.routes.RunException
import app.routes.UrlFilter
import com.altatix.apidoc.ApiDocManager
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Json31
import io.swagger.v3.parser.core.models.ParseOptions
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex

/**
 * Reads a service's API document from the code in the open folder, from a file in that folder, or
 * from an http(s) address.
 */
class ApiDocsReader(
    private val workspace: CallChainFetcher,
    private val docs: ApiDocManager,
    // Where a finished assembly is written down so the next run in the same folder does not redo
    // it. Absent it, every run pays for a fresh reading of the workspace.
    private val savedPathResolver: (Path) -> Path? = { null },
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(2))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build(),
) : DocsSummarizer {

    // The root is held as a string because it is written to and read back from JSON.
    private data class Draft(val root: String, val fingerprint: String, val document: Map<String, Any>)

    // Keyed on the root, so a session that wanders between two workspaces assembles the one it was
    // asked about.
    @Volatile private var cached: Draft? = null
    private val mutex = Mutex()

    /** Up to 40 workspace files whose names look like API documents, outside build and dependency
     * folders, in sorted order. */
    suspend fun listDocFiles(): List<String> =
        workspace.tree().files
            .filter { path ->
                docFileName.matches(path.substringAfterLast('/').lowercase()) && !excludedDirs.containsMatchIn(path)
            }
            .sorted()
            .take(40)

    /** Probes a handful of usual paths under `root` and returns the ones that hold a spec.
     *
     * The probes run together, so a dead host costs one connect timeout rather than one per path.
     * A probe that does not answer a spec is treated the same as one that did not answer at all. */
    suspend fun discoverDocs(root: String): List<String> {
        // An address the URL filter rejects yields no candidates rather than an error.
        val base = runCatching { UrlFilter.validate(root.trimEnd('/')) }.getOrNull() ?: return emptyList()
        return coroutineScope {
            candidatePaths.map { path ->
                async {
                    val url = base.trimEnd('/') + path
                    // runCatching also catches cancellation. ensureActive rethrows it only when
                    // this probe's own coroutine was cancelled; any other failure counts as "not a
                    // spec".
                    val found = runCatching { looksLikeApiDoc(fetchText(url, probeTimeout)) }
                        .onFailure { if (it is CancellationException) ensureActive() }
                        .getOrDefault(false)
                    if (found) url else null
                }
            }.awaitAll().filterNotNull()
        }
    }

    override suspend fun readDocument(source: String): Map<String, Any> {
        if (source == "code") {
            try {
                return readWorkspaceDocument()
            } catch (e: ApiDocException) {
                throw RunException(422, e.message)
            }
        }
        // Anything that is not an http(s) address is read as a file from the folder.
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            val bytes = try {
                workspace.readFile(source)
            } catch (e: InterruptedException) {
                // An interruption or a cancellation is passed on, not reported as an unreadable file.
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                throw RunException(422, "$source could not be read from the folder.")
            }
            // 5_242_880 is 5 × 1024 × 1024, the same limit httpGet applies to fetched bodies.
            if (bytes.size > 5_242_880) {
                throw RunException(422, "$source is larger than 5 MB.")
            }
            return parseDocumentAsync(String(bytes, Charsets.UTF_8), source)
        }
        val uri = runCatching { URI(source) }.getOrNull() ?: throw RunException(422, "$source is not an address.")
        // Only the address's origin is put through the URL filter.
        runCatching { UrlFilter.validate("${uri.scheme}://${uri.authority}") }
            .onFailure { throw RunException(422, it.message ?: "") }
        val text = runCatching { fetchText(source, fetchTimeout) }.getOrElse {
            // A cancelled caller is passed on, not reported as an address that did not answer.
            if (it is CancellationException) throw it
            // Only the first line of the failure message is kept in the reported reason.
            throw RunException(422, "Nothing answered at $source with a document: ${it.message?.lineSequence()?.firstOrNull()}")
        }
        return parseDocumentAsync(text, source)
    }

    // One thread builds at a time; a second arrives when the first has finished and only then finds
    // that there is already an answer.
    private suspend fun readWorkspaceDocument(): Map<String, Any> {
        // The lock is taken before the try, so the finally only unlocks a mutex this call holds.
        // Mutex is not reentrant, so nothing inside may call this method again.
        mutex.lock()
        try {
            val root = workspace.root() ?: throw RunException(409, "Open a folder to read its API from the code.")
            val fingerprint = docs.fingerprint()
            // A changed fingerprint or a different root misses both caches and forces a fresh
            // assembly.
            matchDraft(root, fingerprint, cached)?.let { return it.document }

            // The next process in the same folder must not pay for an assembly that finishes once.
            val savedPath = savedPathResolver(root)
            val saved = savedPath?.let { loadDraft(it) }
            // A matching saved draft is promoted to the in-memory cache, so the file is read at
            // most once per process while it stays current.
            matchDraft(root, fingerprint, saved)?.also { cached = it }?.let { return it.document }

            val built = docs.assemble()
            val draft = Draft(root.toString(), fingerprint, built.document)
            // A failed save returns normally, and the draft is still cached and returned.
            if (savedPath != null) saveDraftAsync(savedPath, draft)
            cached = draft
            return draft.document
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun loadDraft(path: Path): Draft? = runInterruptible(Dispatchers.IO) { readDraft(path) }

    // The answer is already in hand, so a failed write must not take it down with it. A cache that
    // cannot be written costs the next run an assembly; it must not cost this one the document.
    private suspend fun saveDraftAsync(path: Path, draft: Draft): Any =
        try {
            runInterruptible(Dispatchers.IO) { writeDraft(path, draft) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Unit
        }

    private suspend fun parseDocumentAsync(content: String, source: String): Map<String, Any> =
        runInterruptible(Dispatchers.IO) { parseOpenApi(content, source) }

    private suspend fun fetchText(url: String, timeout: Duration): String =
        runInterruptible(Dispatchers.IO) { httpGet(url, timeout) }

    private fun httpGet(url: String, timeout: Duration): String {
        val request = HttpRequest.newBuilder(URI(url)).timeout(timeout)
            .header("Accept", "application/json, application/yaml, text/yaml, */*")
            .GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
        // Redirects are never followed, so a 3xx answer fails here like any other non-2xx status.
        check(response.statusCode() in 200..299) { "it answered ${response.statusCode()}" }
        check(response.body().size <= 5_242_880) { "its answer is larger than 5 MB" }
        return String(response.body(), Charsets.UTF_8)
    }

    // The length limit counts characters, not bytes. Only the first 2,000 characters are searched,
    // which finds a root key near the top: `openapi:` in YAML or `"openapi":` in JSON.
    private fun looksLikeApiDoc(text: String): Boolean =
        text.length < 5_242_880 && rootKeyPattern.containsMatchIn(text.take(2_000))

    private companion object {
        // Matched against the lowercased file name.
        val docFileName = Regex("(openapi|swagger|api-docs?)([._-][\\w.-]*)?\\.(json|ya?ml)")
        // The trailing slash limits this to directory names at any depth, so a file named
        // "build.json" is kept.
        val excludedDirs = Regex("(?:^|/)(?:node_modules|build|dist|vendor|\\.venv|venv|target)/")

        val candidatePaths = listOf(
            "/openapi.json", "/openapi.yaml", "/v3/api-docs", "/v2/api-docs",
            "/swagger.json", "/swagger/v1/swagger.json", "/api-docs", "/api-docs-json",
            "/api/openapi.json", "/docs/openapi.json",
        )
        val rootKeyPattern = Regex("\"?(openapi|swagger)\"?\\s*:")
        val probeTimeout: Duration = Duration.ofMillis(1_500)
        val fetchTimeout: Duration = Duration.ofSeconds(10)

        fun matchDraft(root: Path, fingerprint: String, draft: Draft?): Draft? =
            draft?.takeIf { it.root == root.toString() && it.fingerprint == fingerprint }

        fun readDraft(path: Path): Draft? {
            if (!Files.isRegularFile(path)) return null
            return runCatching {
                // An unreadable or malformed file yields null, so the caller falls back to
                // assembling.
                val node = Json31.mapper().readTree(path.toFile())
                Draft(
                    root = node.path("root").asText(),
                    fingerprint = node.path("fingerprint").asText(),
                    // A linked hash map keeps the document's keys in the order they were written.
                    document = Json31.mapper().convertValue(node.path("document"), LinkedHashMap::class.java)!!
                        as Map<String, Any>,
                )
            }.getOrNull()
        }

        fun writeDraft(path: Path, draft: Draft): Path {
            Files.createDirectories(path.parent)
            val staged = path.resolveSibling("${path.fileName}.part")
            Json31.mapper().writeValue(
                staged.toFile(),
                mapOf("root" to draft.root, "fingerprint" to draft.fingerprint, "document" to draft.document),
            )
            // The draft is written to a sibling ".part" file and moved into place, so a reader
            // never sees a half-written cache. Staging it in the same folder keeps the move within
            // one file system, as the atomic move requires.
            return Files.move(staged, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }

        fun parseOpenApi(content: String, source: String): Map<String, Any> {
            val options = ParseOptions().apply {
                // With resolution off, every $ref stays as written in the returned map.
                isResolve = false
                isResolveFully = false
                isResolveCombinators = false
            }
            val result = OpenAPIParser().readContents(content, null, options)
            val doc = result.openAPI ?: run {
                // Only the parser's first message is reported.
                val why = result.messages?.firstOrNull()?.let { ": $it" }.orEmpty()
                throw RunException(422, "$source is not an OpenAPI or Swagger document$why.")
            }
            return Json31.mapper().convertValue(doc, LinkedHashMap::class.java)!! as Map<String, Any>
        }
    }
}
