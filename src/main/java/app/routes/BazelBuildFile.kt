package app.routes

/** One rule call of a BUILD file; [attrs] hold the strings each attribute stands for. */
data class BazelRule(val kind: String, val pkg: String, val name: String, val attrs: Map<String, List<String>>, val buildFile: String, val line: Int) {
    val label: String get() = "//$pkg:$name"
}

/**
 * Reads BUILD files by hand: top-level rule calls with their string, list, glob, select and
 * variable values. Starlark beyond that (macros, comprehensions) yields no strings.
 */
internal class BazelBuildFile private constructor(text: String, private val pkg: String, private val buildFile: String, private val files: List<String>) {
    private class Token(val kind: Char, val text: String, val line: Int)

    private val tokens = tokenize(text)
    private var at = 0
    private val vars = HashMap<String, List<String>>()

    private fun peek(ahead: Int = 0): Token = tokens.getOrElse(at + ahead) { Token('E', "", 0) }
    private fun next(): Token = peek().also { at++ }
    private fun isPunct(text: String, ahead: Int = 0) = peek(ahead).let { it.kind == 'P' && it.text == text }

    private fun rules(): List<BazelRule> {
        val rules = mutableListOf<BazelRule>()
        while (peek().kind != 'E') {
            val token = peek()
            when {
                token.kind == 'I' && isPunct("(", 1) -> {
                    at += 2
                    val (_, named) = arguments()
                    named["name"]?.singleOrNull()?.let { rules += BazelRule(token.text, pkg, it, named, buildFile, token.line) }
                }
                token.kind == 'I' && isPunct("=", 1) -> { at += 2; vars[token.text] = value() }
                token.kind == 'P' && token.text in OPEN -> skipTo(emptySet())
                else -> at++
            }
        }
        return rules
    }

    /** Reads call arguments after "(" through the closing ")". */
    private fun arguments(): Pair<List<List<String>>, Map<String, List<String>>> {
        val positional = mutableListOf<List<String>>()
        val named = LinkedHashMap<String, List<String>>()
        items(")") {
            if (peek().kind == 'I' && isPunct("=", 1)) named[next().text] = next().let { value() } else positional += value()
        }
        return positional to named
    }

    /** Reads comma-separated items until [close]; anything an item leaves unread is skipped. */
    private fun items(close: String, item: () -> Unit) {
        while (peek().kind != 'E' && !isPunct(close)) {
            item()
            if (!isPunct(",") && !isPunct(close)) skipTo(setOf(",", close))
            if (isPunct(",")) at++
        }
        at++
    }

    /** Skips balanced brackets up to one of [stops] at this depth, or past one bracketed group when none is given. */
    private fun skipTo(stops: Set<String>) {
        var depth = 0
        while (peek().kind != 'E') {
            val token = peek()
            if (token.kind == 'P') {
                if (depth == 0 && token.text in stops) return
                if (token.text in OPEN) depth++
                if (token.text in CLOSE && --depth <= 0) { if (depth < 0) return; at++; if (stops.isEmpty()) return; continue }
            }
            at++
        }
    }

    /** The strings an expression stands for: terms joined by `+`. */
    private fun value(): List<String> {
        val result = term().toMutableList()
        while (isPunct("+")) { at++; result += term() }
        return result
    }

    private fun term(): List<String> {
        val token = next()
        return when {
            token.kind == 'S' -> listOf(token.text + buildString { while (peek().kind == 'S') append(next().text) })
            token.kind == 'P' && (token.text == "[" || token.text == "(") ->
                mutableListOf<String>().also { list -> items(if (token.text == "[") "]" else ")") { list += value() } }
            token.kind == 'P' && token.text == "{" ->
                mutableListOf<String>().also { list -> items("}") { value(); if (isPunct(":")) { at++; list += value() } } }
            token.kind == 'I' && isPunct("(") -> {
                at++
                val (positional, named) = arguments()
                when (token.text) {
                    "glob" -> glob(positional.firstOrNull() ?: named["include"].orEmpty(), named["exclude"].orEmpty())
                    "select" -> positional.firstOrNull().orEmpty()
                    else -> emptyList()
                }
            }
            token.kind == 'I' -> vars[token.text].orEmpty()
            else -> emptyList()
        }
    }

    /** The package's files (relative to it) that match an include pattern and no exclude one. */
    private fun glob(include: List<String>, exclude: List<String>): List<String> {
        val excluded = exclude.map(::globRegex)
        return include.map(::globRegex).flatMap { pattern -> files.filter { pattern.matches(it) } }
            .distinct().filter { file -> excluded.none { it.matches(file) } }
    }

    companion object {
        private val OPEN = setOf("(", "[", "{")
        private val CLOSE = setOf(")", "]", "}")

        /** The rules of one BUILD file of package [pkg]; [files] are the package's own files, relative to it. */
        fun parse(text: String, pkg: String, buildFile: String, files: List<String>): List<BazelRule> =
            BazelBuildFile(text, pkg, buildFile, files).rules()

        fun globRegex(pattern: String): Regex = Regex(
            pattern.split("**/").joinToString("(?:.*/)?") { part ->
                part.split("**").joinToString(".*") { piece ->
                    piece.split('*').joinToString("[^/]*") { Regex.escape(it).replace("?", "\\E[^/]\\Q") }
                }
            }
        )

        private fun tokenize(text: String): List<Token> {
            val tokens = mutableListOf<Token>()
            var i = 0
            var line = 1
            while (i < text.length) {
                val c = text[i]
                when {
                    c == '\n' -> { line++; i++ }
                    c.isWhitespace() || c == '\\' -> i++
                    c == '#' -> while (i < text.length && text[i] != '\n') i++
                    c == '"' || c == '\'' || (c == 'r' && text.getOrNull(i + 1).let { it == '"' || it == '\'' }) -> {
                        if (c == 'r') i++
                        val quote = if (text.startsWith(text[i].toString().repeat(3), i)) text[i].toString().repeat(3) else text[i].toString()
                        val start = i + quote.length
                        var end = start
                        while (end < text.length && !text.startsWith(quote, end)) end += if (text[end] == '\\') 2 else 1
                        val body = text.substring(start, minOf(end, text.length))
                        tokens += Token('S', body.replace(Regex("""\\(.)""")) { it.groupValues[1] }, line)
                        line += body.count { it == '\n' }
                        i = end + quote.length
                    }
                    c.isLetter() || c == '_' -> {
                        val start = i
                        while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                        tokens += Token('I', text.substring(start, i), line)
                    }
                    c.isDigit() -> { while (i < text.length && text[i].isLetterOrDigit()) i++; tokens += Token('N', "", line) }
                    else -> { tokens += Token('P', c.toString(), line); i++ }
                }
            }
            return tokens
        }
    }
}
