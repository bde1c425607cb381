/*
 * Exposes the app's HTTP API by mapping Ktor routes under /api and /raw onto a CallChainFetcher, a
 * GraphService built on that same fetcher, and two injected lookup functions. registerRoutes fills
 * a Route through eight group functions, and the handlers share no state beyond engine and
 * graphService. Each handler reads query parameters or a JSON body, calls the engine, and responds
 * with the result. Missing results throw HttpStatusException with 404 or 409, and missing required
 * input throws it with 400. Several read handlers take an optional ?rev= from currentRev; without
 * one they call the engine directly, and with one they call it inside engine.withRevision on the
 * fetcher that block receives.
 */
package app.routes

import com.altatix.client.request.NewProjectRequest
import com.altatix.client.request.OpenRequest
import com.altatix.client.request.OriginRequest
import com.altatix.client.request.ParseRequest
import com.altatix.client.request.ProjectForgetRequest
import com.altatix.client.request.ResolveNamesRequest
import com.altatix.client.request.TraceOccurrencesRequest
import com.altatix.client.request.TraceTokensRequest
import com.altatix.client.response.SymbolResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.logindexer.RunHints
import com.altatix.sourceparser.usage.UsageKind
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.request.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.nio.file.Path

/**
 * symbolLookup is used only by /api/outline for files starting with "lib:". runHintsLookup is used
 * only by /api/origin, and only when the request carries a non-blank runId.
 */
class ApiRoutes(
    private val engine: CallChainFetcher,
    private val symbolLookup: suspend (String) -> List<SymbolResponse>,
    private val runHintsLookup: suspend (String) -> RunHints?
) {
    /**
     * Wraps the same engine the routes call directly, so graph answers and engine answers come
     * from one source; GraphService.summarize is also called statically after rescans and opens.
     */
    private val graphService = GraphService(engine)

    /**
     * Adds every endpoint group to root; the groups register disjoint paths, so each group can be
     * edited on its own.
     */
    fun registerRoutes(root: Route) {
        graphEndpoints(root)
        statusEndpoints(root)
        fileEndpoints(root)
        codeEndpoints(root)
        traceEndpoints(root)
        navEndpoints(root)
        usageEndpoints(root)
        projectEndpoints(root)
    }

    private fun graphEndpoints(root: Route) {
        root.get("/api/graph") {
            call.respond(graphService.summary())
        }

        root.get("/api/graph/counts") {
            call.respond(graphService.functionCounts())
        }

        root.get("/api/graph/functions") {
            // A blank file becomes null, so no file filter is passed rather than an empty one.
            val file = call.queryParam("file").takeIf(String::isNotBlank)
            // Slashes are stripped at both ends, so "/src/app/" becomes "src/app".
            val prefix = call.queryParam("prefix").trim('/')
            val query = call.queryParam("q")
            // A missing or non-numeric limit falls back to 200; no upper bound is applied here.
            val limit = call.queryParam("limit").toIntOrNull() ?: 200
            call.respond(graphService.functions(file, prefix, query, limit))
        }

        root.get("/api/graph/nodes") {
            // Splits a comma list and drops empty entries, so "a, b,,c" gives [a, b, c] and an
            // absent parameter gives an empty list.
            val ids =
                call
                    .queryParam("ids")
                    .split(',')
                    .map(String::trim)
                    .filter { it.isNotEmpty() }
            call.respond(graphService.nodes(ids))
        }

        root.get("/api/graph/around") {
            val id = call.queryParam("id")
            val subgraph =
                graphService.around(id)
                    ?: throw HttpStatusException(
                        404,
                        "That function is not in the index"
                    )
            call.respond(subgraph)
        }

        root.get("/api/graph/call-chain") {
            // "all" maps to a null depth, a number is clamped to 1..20 and anything else gives 2;
            // for example "50" becomes 20, "0" becomes 1 and "x" becomes 2.
            val depth =
                call
                    .queryParam("depth")
                    .let { raw ->
                        if (raw == "all") null else raw.toIntOrNull()?.coerceIn(1, 20) ?: 2
                    }
            val direction = call.queryParam("direction")
            val declaring = call.queryParam("id")
            val rev = call.currentRev()
            val chain =
                if (declaring.isNotBlank()) {
                    if (rev == null) engine.callChain(declaring, depth = depth, direction = direction)
                    else engine.withRevision(rev) {
                        it.callChain(declaring, "", 0, "", UsageKind.DECLARATION, depth, direction)
                    }
                } else {
                    val file = call.queryParam("file")
                    val line = call.queryParam("line").toIntOrNull() ?: 0
                    // character defaults to -1 and line to 0 when missing or non-numeric;
                    // declaration is true only for the exact value "1".
                    val character = call.queryParam("character").toIntOrNull() ?: -1
                    val declaration = call.queryParam("declaration") == "1"
                    // rev goes straight through here, null included, instead of going through
                    // withRevision.
                    engine.callChainAt(file, line, character, declaration, depth, direction, rev)
                }
            call.respond(chain)
        }

        root.get("/api/graph/neighbourhood") {
            val id = call.queryParam("id")
            // The neighbourhood size defaults to 160 and, unlike depth, is not clamped.
            val limit = call.queryParam("limit").toIntOrNull() ?: 160
            val subgraph =
                graphService.neighbourhood(id, limit)
                    ?: throw HttpStatusException(
                        404,
                        "That function is not in the index"
                    )
            call.respond(subgraph)
        }
    }

    private fun statusEndpoints(root: Route) {
        root.get("/api/status") {
            call.respond(engine.indexStatus())
        }

        root.post("/api/rescan") {
            // Rescan runs first, so the graph built next reflects it; ?full=1 picks rebuild(true),
            // otherwise the graph is refreshed.
            engine.rescan()
            val full = call.queryParam("full") == "1"
            val graph = if (full) engine.rebuild(true) else engine.graph(refresh = true)
            call.respond(GraphService.summarize(graph))
        }
    }

    private fun fileEndpoints(root: Route) {
        root.post("/api/open") {
            val req = call.receive(OpenRequest::class.java)
            val path = req.path.trim()
            // The path is trimmed first, so a whitespace-only path is rejected here too.
            if (path.isEmpty()) {
                throw HttpStatusException(400, "Choose a folder")
            }
            val dir = Path.of(expandHome(path))
            // takeOver chooses between engine.takeOver and engine.openFolder; both receive the
            // expanded folder and true.
            val graph =
                if (!req.takeOver) {
                    engine.openFolder(dir, true)
                } else {
                    engine.takeOver(dir, true)
                }
            println("Opened ${graph.root}")
            call.respond(GraphService.summarize(graph))
        }

        root.post("/api/new-project") {
            val req = call.receive(NewProjectRequest::class.java)
            // A blank or whitespace-only parent defaults to "~/Projects", which expandHome then
            // resolves; the name is passed untrimmed.
            val parent = req.parent.trim().ifEmpty { "~/Projects" }
            val dir = Path.of(expandHome(parent))
            val created = engine.createProject(dir, req.name)
            call.respond(mapOf("path" to created.toString()))
        }

        root.post("/api/workspace/release") {
            // A missing header is passed on as an empty token, and engine.isReleaseAllowed alone
            // decides between release and 403.
            val token = call.request.header("X-Wtfcode-Release") ?: ""
            if (!engine.isReleaseAllowed(token)) {
                throw HttpStatusException(403, "Not allowed")
            }
            engine.release()
            call.respond(mapOf("released" to true))
        }

        root.get("/api/dirs") {
            // A blank path becomes null before reaching listDirs.
            val raw = call.queryParam("path").takeIf(String::isNotBlank)
            call.respond(engine.listDirs(raw))
        }

        root.get("/api/tree") {
            call.respond(engine.tree())
        }

        root.get("/api/file") {
            val requestedPath = call.queryParam("path")
            val content = engine.readFile(requestedPath)
            // Always served as UTF-8 plain text, whatever the extension, unlike /raw, which picks
            // a type.
            call.respondBytes(200, "text/plain; charset=utf-8", content)
        }

        // PartialContent is installed only on this subtree, so Range requests are honoured for raw
        // file bytes and not for the JSON endpoints; {path...} captures every remaining segment.
        root.route("/raw/{path...}") {
            install(PartialContent)
            get { call.respondRawFile() }
        }
    }

    // Serves a project file's bytes with a content type picked by its extension,
    // rendered in a sandboxed, opaque origin apart from the app.
    private suspend fun ApplicationCall.respondRawFile() {
        // The captured segments are joined back with '/', so ["src", "a.js"] gives "src/a.js" and
        // no segments give an empty path.
        val requestedPath = parameters.getAll("path")?.joinToString("/").orEmpty()
        val name = requestedPath.substringAfterLast('/')
        // Takes the text after the last dot and lowercases it, so "app.min.JS" gives "js" and a
        // name without a dot gives "", which falls back to plain text below.
        val extension = name.substringAfterLast('.', "").lowercase()
        response.headers.append("Content-Security-Policy", "sandbox")
        response.headers.append("X-Content-Type-Options", "nosniff")
        respondBytes(200, mimeTypes[extension] ?: "text/plain; charset=utf-8", engine.readFile(requestedPath))
    }

    private fun codeEndpoints(root: Route) {
        root.get("/api/search") {
            val query = call.queryParam("q")
            // A blank q is rejected before any search runs; the limit below defaults to 8.
            if (query.isBlank()) {
                throw HttpStatusException(400, "q is required")
            }
            val limit = call.queryParam("limit").toIntOrNull() ?: 8
            call.respond(engine.search(query, limit))
        }

        root.get("/api/code") {
            val id = call.queryParam("id")
            val rev = call.currentRev()
            val span =
                if (id.isNotBlank()) {
                    if (rev == null) {
                        engine.codeSpan(id)
                    } else {
                        engine.withRevision(rev) { it.codeSpan(id) }
                    }
                } else {
                    // start is required in range mode; a missing or non-numeric value gives 400.
                    val start =
                        call.queryParam("start").toIntOrNull()
                            ?: throw HttpStatusException(
                                400,
                                "id, or file with start and end, is required"
                            )
                    // end defaults to start, so start=10 alone asks for the span 10..10; file is
                    // not checked for blankness.
                    val end = call.queryParam("end").toIntOrNull() ?: start
                    val file = call.queryParam("file")
                    if (rev == null) {
                        engine.codeSpanRange(file, start, end)
                    } else {
                        engine.withRevision(rev) { it.codeSpanRange(file, start, end) }
                    }
                }
            // A null span from either mode, with or without a revision, becomes a 404.
            val response =
                span
                    ?: throw HttpStatusException(404, "That code is not in the index")
            call.respond(response)
        }
    }

    private fun traceEndpoints(root: Route) {
        root.get("/api/symbols") {
            // "fn, class,,fn" becomes the set {fn, class}; an empty set becomes null so that no
            // kind filter is passed.
            val kinds =
                call
                    .queryParam("kinds")
                    .split(',')
                    .map(String::trim)
                    .filter { it.isNotEmpty() }
                    .toSet()
                    .takeIf(Set<String>::isNotEmpty)
            val query = call.queryParam("q")
            // The symbol list defaults to 50 entries.
            val limit = call.queryParam("limit").toIntOrNull() ?: 50
            call.respond(engine.symbols(query, limit, kinds))
        }

        root.post("/api/symbols/resolve") {
            val req = call.receive(ResolveNamesRequest::class.java)
            call.respond(engine.resolveNames(req.names, req.near))
        }

        root.post("/api/symbols/trace") {
            val req = call.receive(TraceTokensRequest::class.java)
            call.respond(engine.traceTokens(req.tokens, req.near))
        }

        root.post("/api/symbols/trace/occurrences") {
            val req = call.receive(TraceOccurrencesRequest::class.java)
            call.respond(engine.traceOccurrences(req.query, req.near))
        }

        // Where did this log line come from? Run hints come from the run id, when one is given.
        root.post("/api/origin") {
            val req = call.receive(OriginRequest::class.java)
            // A null or blank runId skips the lookup, and a lookup that returns null also ends as
            // RunHints.NONE, so OriginQuery always receives hints.
            val hints = req.runId?.takeIf(String::isNotBlank)?.let { runHintsLookup(it) } ?: RunHints.NONE
            val query =
                OriginQuery(
                    req.line,
                    req.before,
                    req.after,
                    hints,
                    req.limit,
                    req.loggerFile
                )
            call.respond(engine.origin(query))
        }
    }

    // Definitions of `name` (`?file=` narrows to one file); unlike
    // /api/references this answers no 404.
    private fun navEndpoints(root: Route) {
        root.get("/api/definition") {
            val name = call.queryParam("name")
            val file = call.queryParam("file").takeIf(String::isNotBlank)
            val rev = call.currentRev()
            // The result is returned as is, with no 404 for an empty or missing answer.
            val found =
                if (rev == null) {
                    engine.definitions(name, file)
                } else {
                    engine.withRevision(rev) { it.definitions(name, file) }
                }
            call.respond(found)
        }

        // `lib:` files come from the symbol lookup, everything else from the index.
        root.get("/api/outline") {
            val file = call.queryParam("file")
            // A "lib:" file never consults the revision.
            val resolved =
                when {
                    file.startsWith("lib:") -> symbolLookup(file)
                    else ->
                        call.currentRev()?.let { revision ->
                            engine.withRevision(revision) { it.outline(file) }
                        } ?: engine.outline(file)
                }
            call.respond(resolved)
        }

        root.get("/api/files/kinds") {
            call.respond(mapOf("kinds" to engine.fileKinds()))
        }

        root.get("/api/class") {
            val id = call.queryParam("id")
            // Class lookup takes no revision and gives 404 when the id is unknown.
            val cls =
                engine.classInfo(id)
                    ?: throw HttpStatusException(
                        404,
                        "That class is not in the index"
                    )
            call.respond(cls)
        }

        root.get("/api/references") {
            val symbol = call.queryParam("symbol")
            val rev = call.currentRev()
            // Without a revision the current index answers; either way a null result becomes 404.
            val refs =
                if (rev == null) engine.references(symbol) else engine.withRevision(rev) { it.references(symbol) }
            val response =
                refs
                    ?: throw HttpStatusException(
                        404,
                        "That function is not in the index"
                    )
            call.respond(response)
        }
    }

    // Optional `?rev=` revision; null when absent or blank.
    private fun ApplicationCall.currentRev(): String? = queryParam("rev").trim().ifBlank { null }

    private fun usageEndpoints(root: Route) {
        root.get("/api/usages/file") {
            val file = call.queryParam("path")
            // The folder flag is true only for the exact text "true", unlike the "1" flags used
            // elsewhere.
            val folder = call.queryParam("folder") == "true"
            val usages =
                engine.fileUsages(file, folder)
                    // Still indexing: answered as a conflict, not a 404.
                    ?: throw HttpStatusException(
                        409,
                        "The folder is still being indexed"
                    )
            call.respond(usages)
        }
    }

    private fun projectEndpoints(root: Route) {
        root.get("/api/projects") {
            call.respond(engine.projects())
        }

        root.post("/api/projects/forget") {
            val req = call.receive(ProjectForgetRequest::class.java)
            // The refreshed project list is returned after forgetting, so the client needs no
            // second request.
            engine.forgetProject(req.path, req.deleteIndex)
            call.respond(engine.projects())
        }

        root.post("/api/parse") {
            val req = call.receive(ParseRequest::class.java)
            // Language and source come straight from the body; nothing here validates them.
            call.respond(engine.parse(req.language, req.source))
        }
    }

    /**
     * Keys are lowercase and matched against the lowercased extension; an unlisted extension, like
     * md here, is served as UTF-8 plain text.
     */
    private companion object {
        // Content types served by /raw, by file extension.
        val mimeTypes =
            mapOf(
                "html" to "text/html; charset=utf-8",
                "htm" to "text/html; charset=utf-8",
                "css" to "text/css; charset=utf-8",
                "js" to "text/javascript; charset=utf-8",
                "mjs" to "text/javascript; charset=utf-8",
                "json" to "application/json",
                "svg" to "image/svg+xml",
                "png" to "image/png",
                "jpg" to "image/jpeg",
                "jpeg" to "image/jpeg",
                "gif" to "image/gif",
                "webp" to "image/webp",
                "ico" to "image/x-icon",
                "woff" to "font/woff",
                "woff2" to "font/woff2",
                "ttf" to "font/ttf",
                "txt" to "text/plain; charset=utf-8",
                "pdf" to "application/pdf",
                "avif" to "image/avif",
                "bmp" to "image/bmp",
                "md" to "text/plain; charset=utf-8",
                "doc" to "application/msword",
                "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls" to "application/vnd.ms-excel",
                "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "xlsm" to "application/vnd.ms-excel.sheet.macroEnabled.12",
                "mp4" to "video/mp4",
                "m4v" to "video/mp4",
                "webm" to "video/webm",
                "ogv" to "video/ogg",
                "mov" to "video/quicktime",
            )
    }

    // Expands `~` and `~/…` to the user's home dir; other paths pass through.
    private fun expandHome(path: String): String =
        if (path == "~" || path.startsWith("~/")) {
            // "~/code" becomes the home dir plus "/code" and "~" becomes the home dir; "~other"
            // does not match and is returned unchanged.
            System.getProperty("user.home") + path.removePrefix("~")
        } else {
            path
        }
}
