/*
 * Finds the pages, endpoints and loopback origins that the open folder's files declare. A caller
 * first keeps paths with includes, then passes their texts to candidates. candidates checks each
 * file's path with pageOfFile and each of its lines against the ROUTES, PAGE_ROUTE and ORIGIN
 * patterns, then drops duplicates.
 */
package app.routes

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoOrigin

/**
 * Which files of the open folder may hold the app's pages and endpoints, and what they are: route
 * declarations of the common web frameworks, page files, and the loopback addresses the files name.
 */
class CandidateFilter {
    /** A source or page file outside dependency and build folders. */
    fun includes(relativePath: String): Boolean {
        val parts = relativePath.split('/')
        // Only folders are checked, so "src/build.ts" is kept while "web/node_modules/x.js" and
        // anything under a dot folder are not.
        if (parts.dropLast(1).any { it in SKIPPED || it.startsWith(".") }) return false
        val name = parts.last()
        // A name with no dot, such as "Makefile", has the extension "" and is dropped.
        return name == "package.json" || name.substringAfterLast('.', "") in EXTENSIONS
    }

    /** The candidates the [files] (path to text) declare, each once, pages first. */
    fun candidates(files: List<Pair<String, String>>, truncated: Boolean): DemoCandidatesResponse {
        val found = mutableListOf<DemoCandidate>()
        val origins = mutableListOf<DemoOrigin>()
        for ((path, text) in files) {
            pageOfFile(path)?.let { found += DemoCandidate("page", null, it.first, path, 1, it.second) }
            text.lineSequence().forEachIndexed { i, line ->
                for ((pattern, framework) in ROUTES) {
                    pattern.findAll(line).forEach { match ->
                        val method = match.groups["method"]?.value?.uppercase()?.takeUnless { it == "ROUTE" || it == "REQUEST" || it == "HANDLEFUNC" }
                        // Every ROUTES pattern holds the named group path, so the !! cannot fail
                        // on a match.
                        found += DemoCandidate("endpoint", method ?: "GET", match.groups["path"]!!.value, path, i + 1, framework)
                    }
                }
                PAGE_ROUTE.findAll(line).forEach { found += DemoCandidate("page", null, it.groups["path"]!!.value, path, i + 1, "react-router") }
                ORIGIN.findAll(line).forEach { origins += DemoOrigin(it.value.trimEnd('/'), path, i + 1) }
            }
        }
        // distinctBy keeps the first hit, and the sort is stable, so pages and endpoints each stay
        // in file and line order.
        val unique = found.distinctBy { listOf(it.kind, it.method, it.path) }.sortedBy { if (it.kind == "page") 0 else 1 }
        return DemoCandidatesResponse(unique, origins.distinctBy { it.url }, truncated)
    }

    /** Pages a file is by where it sits: Next.js `pages/` and `app/…/page`, and plain HTML. */
    private fun pageOfFile(path: String): Pair<String, String>? {
        val stem = path.substringBeforeLast('.')
        val ext = path.substringAfterLast('.', "")
        return when {
            // "site/about.html" gives "/about", and "index.html" gives "/".
            ext == "html" -> ("/" + stem.substringAfterLast('/').removeSuffix("index")) to "html"
            // "src/pages/blog/index.tsx" gives "/blog"; "_app.tsx" and anything under an api
            // folder, or named api, are skipped.
            ext in SCRIPTS && Regex("(^|/)pages/").containsMatchIn(stem) && !stem.substringAfterLast('/').startsWith("_") && "/api/" !in "/$stem/" ->
                ("/" + stem.substringAfter("pages/").removeSuffix("index").trimEnd('/')) to "next"
            // "app/blog/page.tsx" gives "/blog", and "app/page.tsx" gives "/".
            ext in SCRIPTS && Regex("(^|/)app/(.*/)?page$").containsMatchIn(stem) ->
                ("/" + stem.substringAfter("app/").removeSuffix("page").trimEnd('/')) to "next"
            else -> null
        }
    }

    private companion object {
        val SKIPPED = setOf("node_modules", "build", "dist", "target", "vendor", "venv", "__pycache__", "out")
        val SCRIPTS = setOf("js", "jsx", "ts", "tsx", "mjs")
        val EXTENSIONS = SCRIPTS + setOf("py", "java", "kt", "go", "rb", "php", "html", "vue", "svelte")
        /**
         * A path runs from its leading slash up to a quote, a backtick or whitespace.
         */
        const val PATH = "(?<path>/[^'\"`\\s]*)"
        val ROUTES = listOf(
            Regex("\\b(?:app|router|server)\\.(?<method>get|post|put|delete|patch)\\(\\s*['\"`]$PATH") to "express",
            Regex("@(?:app|router|bp|blueprint|api)\\.(?<method>get|post|put|delete|patch|route)\\(\\s*['\"]$PATH") to "flask",
            Regex("@(?<method>Get|Post|Put|Delete|Patch|Request)Mapping\\(\\s*(?:value\\s*=\\s*|path\\s*=\\s*)?\"$PATH") to "spring",
            Regex("^\\s*(?<method>get|post|put|delete|patch)\\(\"$PATH\"\\)\\s*\\{") to "ktor",
            Regex("\\b(?<method>HandleFunc|GET|POST|PUT|DELETE|PATCH)\\(\"$PATH\"") to "go",
        )
        val PAGE_ROUTE = Regex("<Route\\b[^>]*\\bpath=[\"']$PATH[\"']")
        /**
         * The port, of two to five digits, and the trailing slash are both optional.
         */
        val ORIGIN = Regex("https?://(?:localhost|127\\.0\\.0\\.1)(?::\\d{2,5})?/?")
    }
}
