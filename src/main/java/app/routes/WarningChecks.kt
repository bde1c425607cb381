package app.routes

import com.altatix.client.response.WarningResponse
import org.treesitter.TSNode
import org.treesitter.TSParser

/**
 * The checks a warning sweep and the editor's live problems share: syntax errors from the file's
 * tree-sitter grammar, unused imports (fixed by removing the line), empty catch blocks and TODO
 * comments, for Kotlin, Java, Python, TypeScript and JavaScript.
 */
object WarningChecks {
    private val jvmImport = Regex("""^\s*import\s+(?:static\s+)?([\w.]+?)(\.\*)?(?:\s+as\s+(\w+))?\s*;?\s*$""")
    private val pyImport = Regex("""^import\s+([\w.]+)(?:\s+as\s+(\w+))?\s*$""")
    private val pyFrom = Regex("""^from\s+[\w.]+\s+import\s+([^()#]+?)\s*$""")
    private val tsImport = Regex("""^\s*import\s+(?:type\s+)?(.+?)\s+from\s+['"][^'"]+['"];?\s*$""")
    private val emptyCatch = Regex("""\bcatch\s*(\([^)]*\))?\s*\{\s*}""")
    private val emptyExcept = Regex("""^[ \t]*except\b[^\n]*:[ \t]*(#[^\n]*)?\n[ \t]*pass[ \t]*$""", RegexOption.MULTILINE)

    private fun family(path: String): String? = when (path.substringAfterLast('.', "").lowercase()) {
        "kt", "kts", "java" -> "jvm"
        "py" -> "python"
        "ts", "tsx", "js", "jsx", "mjs", "cjs" -> "script"
        else -> null
    }

    /** The warnings of [text] as [path]; each id is `rule@line`, unique enough for one text. */
    fun check(path: String, text: String): List<WarningResponse> {
        val family = family(path) ?: return emptyList()
        val lines = text.lines()
        val found = mutableListOf<WarningResponse>()
        fun add(line: Int, column: Int, rule: String, message: String, fixable: Boolean = false) {
            found += WarningResponse("$rule@$line", path, line, column, rule, message, fixable, code = lines.getOrElse(line - 1) { "" })
        }
        syntaxErrors(path, text).forEach { (line, column, message) -> add(line, column, "syntax-error", message) }
        // Import lines and the names each brings in.
        val imports = lines.withIndex().mapNotNull { (i, line) -> importedNames(family, line)?.let { i to it } }.toMap()
        val rest = lines.filterIndexed { i, _ -> i !in imports }.joinToString("\n")
        for ((i, names) in imports) {
            val unused = names.filterNot { Regex("(?<![\\w$])${Regex.escape(it)}(?![\\w$])").containsMatchIn(rest) }
            // Removing the line fixes it only when none of its names is used.
            if (unused.isNotEmpty()) add(i + 1, 1, "unused-import", "Unused import: ${unused.joinToString()}", unused.size == names.size)
        }
        (if (family == "python") emptyExcept else emptyCatch).findAll(text).forEach {
            val (line, column) = position(text, it.range.first + it.value.indexOfFirst { c -> !c.isWhitespace() })
            add(line, column, "empty-catch", "An empty catch block hides the error.")
        }
        val comment = if (family == "python") "#" else "//"
        lines.forEachIndexed { i, line ->
            val todo = Regex("""${Regex.escape(comment)}\s*(TODO|FIXME)\b:?\s*(.*)""").find(line) ?: return@forEachIndexed
            add(i + 1, todo.range.first + 1, "todo", "${todo.groupValues[1]}: ${todo.groupValues[2].trim()}".trimEnd(' ', ':'))
        }
        return found.sortedWith(compareBy({ it.line }, { it.column }))
    }

    /**
     * [text] with the fixable [warnings] fixed (unused import lines removed). A warning whose line
     * no longer reads as it did is refused, since the fix would remove another line.
     */
    fun fix(text: String, warnings: List<WarningResponse>): String {
        val lines = text.lines().toMutableList()
        for (warning in warnings.filter { it.fixable }.sortedByDescending { it.line }) {
            if (lines.getOrNull(warning.line - 1) != warning.code) {
                throw WarningsException(409, "${warning.file}:${warning.line} has changed since the sweep: sweep again.")
            }
            lines.removeAt(warning.line - 1)
        }
        return lines.joinToString("\n")
    }

    private fun importedNames(family: String, line: String): List<String>? = when (family) {
        "jvm" -> jvmImport.matchEntire(line)?.takeIf { it.groupValues[2].isEmpty() }?.let { m ->
            listOf(m.groupValues[3].ifEmpty { m.groupValues[1].substringAfterLast('.') })
        }
        "python" -> pyImport.matchEntire(line)?.let { listOf(it.groupValues[2].ifEmpty { it.groupValues[1].substringBefore('.') }) }
            ?: pyFrom.matchEntire(line)?.let { aliases(it.groupValues[1]) }
        else -> tsImport.matchEntire(line)?.let { aliases(it.groupValues[1].replace("{", ",").replace("}", ",")) }
    }?.filter { it.isNotEmpty() && it != "*" }?.takeIf { it.isNotEmpty() }

    // `a, b as c, * as d, type e` → a, c, d, e
    private fun aliases(list: String): List<String> =
        list.split(',').map { it.trim().removePrefix("type ").substringAfterLast(" as ").trim() }.filter { it.isNotEmpty() }

    private fun position(text: String, offset: Int): Pair<Int, Int> =
        text.substring(0, offset).count { it == '\n' } + 1 to offset - text.lastIndexOf('\n', offset - 1)

    /** The error and missing nodes of [text]'s parse tree: (line, column, message), at most 20. */
    private fun syntaxErrors(path: String, text: String): List<Triple<Int, Int, String>> {
        val language = GrammarRegistry.nameForFile(path)?.let(GrammarRegistry::language) ?: return emptyList()
        val errors = mutableListOf<Triple<Int, Int, String>>()
        fun visit(node: TSNode) {
            if (errors.size >= 20 || !node.hasError()) return
            if (node.isError || node.isMissing) {
                val message = if (node.isMissing) "Missing ${node.type}." else "Syntax error."
                errors += Triple(node.startPoint.row + 1, node.startPoint.column + 1, message)
                return
            }
            for (i in 0 until node.childCount) visit(node.getChild(i))
        }
        TSParser().use { parser ->
            parser.setLanguage(language)
            visit(parser.parseString(null, text).rootNode)
        }
        return errors
    }
}
