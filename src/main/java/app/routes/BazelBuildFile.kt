package app.routes

/** One rule call of a BUILD file; [attrs] hold the strings each attribute stands for. */
data class BazelRule(val kind: String, val pkg: String, val name: String, val attrs: Map<String, List<String>>, val buildFile: String, val line: Int) {
    val label: String get() = "//$pkg:$name"
}

/** Reads a BUILD file by hand: top-level rule calls with string, list, glob, select and variable values; other Starlark yields no strings. */
internal class BazelBuildFile private constructor(text: String, private val pkg: String, private val buildFile: String, private val files: List<String>) {
    private class Token(val text: String, val string: Boolean, val line: Int)

    private val tokens = run {
        var line = 1
        var last = 0
        TOKEN.findAll(text).map { match ->
            line += (last until match.range.first).count { text[it] == '\n' }
            last = match.range.first
            val quote = STRING.matchEntire(match.value)
            Token(quote?.groupValues?.get(2)?.replace(ESCAPE, "$1") ?: match.value, quote != null, line)
        }.filterNot { !it.string && it.text.startsWith("#") }.toList()
    }
    private var at = 0
    private val vars = HashMap<String, List<String>>()

    private fun peek(ahead: Int = 0) = tokens.getOrNull(at + ahead)
    private fun isPunct(text: String, ahead: Int = 0) = peek(ahead)?.let { !it.string && it.text == text } == true
    private fun isName() = peek()?.let { !it.string && NAME.matches(it.text) } == true

    private fun rules(): List<BazelRule> {
        val rules = mutableListOf<BazelRule>()
        while (at < tokens.size) {
            val token = tokens[at]
            when {
                isName() && isPunct("(", 1) -> {
                    at += 2
                    val named = arguments()
                    named["name"]?.singleOrNull()?.let { rules += BazelRule(token.text, pkg, it, named, buildFile, token.line) }
                }
                isName() && isPunct("=", 1) -> { at += 2; vars[token.text] = value() }
                else -> at++
            }
        }
        return rules
    }

    /** Reads call arguments after "(" through the closing ")"; positional ones are named by their index. */
    private fun arguments(): Map<String, List<String>> {
        val named = LinkedHashMap<String, List<String>>()
        items(")") { if (isName() && isPunct("=", 1)) tokens[at].text.let { at += 2; named[it] = value() } else named["${named.size}"] = value() }
        return named
    }

    /** Reads comma-separated items up to [close]; whatever an item leaves unread is skipped. */
    private fun items(close: String, item: () -> Unit) {
        while (at < tokens.size && !isPunct(close)) {
            item()
            var depth = 0
            while (at < tokens.size && (depth > 0 || !isPunct(",") && !isPunct(close))) {
                tokens[at++].takeUnless { it.string }?.text?.let { if (it in "([{") depth++ else if (it in ")]}") depth-- }
            }
            if (isPunct(",")) at++
        }
        at++
    }

    /** The strings an expression stands for: terms joined by `+`. */
    private fun value(): List<String> {
        val result = term().toMutableList()
        while (isPunct("+")) { at++; result += term() }
        return result
    }

    private fun term(): List<String> {
        val token = peek() ?: return emptyList()
        at++
        val list = mutableListOf<String>()
        when {
            token.string -> list += token.text + buildString { while (peek()?.string == true) append(tokens[at++].text) }
            token.text == "[" || token.text == "(" -> items(if (token.text == "[") "]" else ")") { list += value() }
            token.text == "{" -> items("}") { value(); if (isPunct(":")) { at++; list += value() } }
            isPunct("(") -> {
                at++
                val args = arguments()
                if (token.text == "select") list += args["0"].orEmpty()
                if (token.text == "glob") list += glob(args["0"] ?: args["include"].orEmpty(), args["exclude"].orEmpty())
            }
            else -> list += vars[token.text].orEmpty()
        }
        return list
    }

    /** The package's files (relative to it) that match an include pattern and no exclude one. */
    private fun glob(include: List<String>, exclude: List<String>): List<String> {
        val excluded = exclude.map(::globRegex)
        return include.map(::globRegex).flatMap { pattern -> files.filter { pattern.matches(it) } }
            .distinct().filter { file -> excluded.none { it.matches(file) } }
    }

    companion object {
        private val TOKEN = Regex("""#.*|r?(""${'"'}[\s\S]*?""${'"'}|'''[\s\S]*?'''|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*')|\w+|\S""")
        private val STRING = Regex("""r?("""+"\"\"\"|'''|\"|')([\\s\\S]*)\\1")
        private val ESCAPE = Regex("""\\(.)""")
        private val NAME = Regex("""[A-Za-z_]\w*""")

        /** The rules of one BUILD file of package [pkg]; [files] are the package's own files, relative to it. */
        fun parse(text: String, pkg: String, buildFile: String, files: List<String>): List<BazelRule> =
            BazelBuildFile(text, pkg, buildFile, files).rules()

        /** `**` spans folders, `*` and `?` stay within one. */
        fun globRegex(pattern: String): Regex = Regex(
            pattern.split("**/").joinToString("(?:.*/)?") { part ->
                part.split("**").joinToString(".*") { piece -> piece.split('*').joinToString("[^/]*") { Regex.escape(it).replace("?", "\\E[^/]\\Q") } }
            }
        )
    }
}
