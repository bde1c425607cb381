package app.routes

import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.response.ReadmeCheckResponse
import com.altatix.client.response.ReadmeFinding
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Checks what a README names against the open folder: code spans and relative links that look
 * like paths must exist, bare file names must be some file of the folder, and names that look
 * like code must be symbols of the index. Fenced blocks are examples, not claims, and are skipped.
 */
class ReadmeVerifier(private val engine: CallChainFetcher) {

    suspend fun verify(claims: ReadmeClaims): ReadmeCheckResponse {
        val root = engine.root() ?: throw HttpStatusException(409, "Open a folder first.")
        val fileNames = engine.tree().files.map { it.substringAfterLast('/') }.toSet()
        val found = extract(claims.markdown)
        val findings = found.mapNotNull { (line, claim) ->
            val clean = claim.removePrefix("./").substringBefore('#').trimEnd('/')
            when {
                clean.contains('/') -> {
                    val target = root.resolve(clean.removePrefix("/")).normalize()
                    val there = target.startsWith(root) && runInterruptible(Dispatchers.IO) { Files.exists(target) }
                    if (there) null else ReadmeFinding("path", claim, line, "There is no $clean in the open folder")
                }
                clean in fileNames -> null
                // A dotted name is a file when it ends the way files do, else a symbol such as `Store.save`.
                clean.substringAfterLast('.', "") in extensions && !clean.endsWith("()") ->
                    ReadmeFinding("file", claim, line, "No file of the open folder is named $clean")
                else -> {
                    val name = clean.removeSuffix("()")
                    if (symbolExists(name)) null else ReadmeFinding("symbol", claim, line, "The index has no symbol $name")
                }
            }
        }
        return ReadmeCheckResponse(found.size, findings)
    }

    /** `Owner.name` holds when name is defined in Owner (a class or a file); a bare name when defined at all. */
    private suspend fun symbolExists(name: String): Boolean {
        val parts = name.split('.')
        val definitions = engine.definitions(parts.last(), null)
        if (parts.size == 1) return definitions.isNotEmpty()
        val owner = parts[parts.size - 2]
        return definitions.any { it.id.substringAfter('#').removeSuffix(".${parts.last()}").substringAfterLast('.') == owner ||
            it.file.substringAfterLast('/').substringBeforeLast('.') == owner }
    }

    /** (line, claim): code spans that look like a path or code name, and relative link targets. */
    private fun extract(markdown: String): List<Pair<Int, String>> {
        var fenced = false
        return markdown.lines().withIndex().flatMap { (index, line) ->
            if (line.trimStart().startsWith("```") || line.trimStart().startsWith("~~~")) fenced = !fenced
            if (fenced || line.trimStart().startsWith("```")) return@flatMap emptyList()
            val spans = codeSpan.findAll(line).map { it.groupValues[1].trim() }.filter { it.matches(pathLike) || it.matches(codeName) }
            val links = link.findAll(line).map { it.groupValues[1] }.filterNot { it.contains(':') || it.startsWith("#") }
            (spans + links).map { index + 1 to it }.toList()
        }
    }

    private companion object {
        val codeSpan = Regex("`([^`]+)`")
        val link = Regex("""]\(([^)\s]+)(?:\s+"[^"]*")?\)""")
        val pathLike = Regex("""[\w./-]*/[\w./-]*|[\w-]+\.\w{1,5}""")
        // Names written the way code writes them: CamelCase, snake_case, dotted or called.
        val codeName = Regex("""[A-Za-z_]\w*(\.[A-Za-z_]\w*)*\(\)|[A-Za-z_]\w*(\.[A-Za-z_]\w*)+|[a-z]+[A-Z_]\w*|[A-Z][a-z0-9]+[A-Z]\w*""")
        val extensions = setOf("kt", "kts", "java", "py", "ts", "js", "go", "md", "json", "toml", "yaml", "yml", "xml", "txt", "gradle")
    }
}
