package app.routes

/**
 * A small HCL reader, enough for a Terraform diagram: the blocks of a file (type, labels, nested
 * blocks, line) and their attributes, each with the references its expression makes (`var.x`,
 * `aws_s3_bucket.logs.arn`, `module.net.id`…), including those inside `${…}` and `%{…}` of
 * strings and heredocs. Comments (`#`, `//`, block) are skipped; braces in strings are text.
 */
object Hcl {
    class Block(val type: String, val labels: List<String>, val line: Int, val attributes: List<Attribute>, val blocks: List<Block>)

    /** [literal] is the expression's value when it is one plain string. */
    class Attribute(val name: String, val line: Int, val references: List<List<String>>, val literal: String?)

    fun parse(text: String): List<Block> = Parser(Lexer(text).tokens()).body(topLevel = true).second

    private enum class Kind { IDENT, STRING, NUMBER, PUNCT, NEWLINE }

    /** A string's [inner] tokens are those of its interpolations; [text] is its literal text. */
    private class Token(val kind: Kind, val text: String, val line: Int, val inner: List<Token> = emptyList(), val plain: Boolean = true)

    private class Lexer(private val s: String) {
        private var i = 0
        private var line = 1
        private val out = mutableListOf<Token>()

        fun tokens(): List<Token> {
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '\n' -> { out += Token(Kind.NEWLINE, "\n", line); line++; i++ }
                    c.isWhitespace() -> i++
                    c == '#' || s.startsWith("//", i) -> while (i < s.length && s[i] != '\n') i++
                    s.startsWith("/*", i) -> {
                        val end = s.indexOf("*/", i + 2).let { if (it < 0) s.length else it + 2 }
                        line += s.substring(i, end).count { it == '\n' }
                        i = end
                    }
                    c == '"' -> out += string()
                    s.startsWith("<<", i) && i + 2 < s.length && (s[i + 2] == '-' || s[i + 2].isLetter()) -> out += heredoc()
                    c.isLetter() || c == '_' -> {
                        val start = i
                        while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == '-')) i++
                        out += Token(Kind.IDENT, s.substring(start, i), line)
                    }
                    c.isDigit() -> {
                        val start = i
                        while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '.')) i++
                        out += Token(Kind.NUMBER, s.substring(start, i), line)
                    }
                    else -> { out += Token(Kind.PUNCT, c.toString(), line); i++ }
                }
            }
            return out
        }

        /** A quoted string; its `${…}`/`%{…}` parts are lexed as expressions of their own. */
        private fun string(): Token {
            val startLine = line
            i++
            val text = StringBuilder()
            val inner = mutableListOf<Token>()
            while (i < s.length && s[i] != '"' && s[i] != '\n') {
                when {
                    s[i] == '\\' && i + 1 < s.length -> { text.append(s[i + 1]); i += 2 }
                    (s.startsWith("\${", i) || s.startsWith("%{", i)) -> inner += interpolation(startLine)
                    s.startsWith("$\${", i) || s.startsWith("%%{", i) -> { text.append(s, i + 1, i + 3); i += 3 }
                    else -> text.append(s[i++])
                }
            }
            i++
            return Token(Kind.STRING, text.toString(), startLine, inner, plain = inner.isEmpty())
        }

        /** `<<EOF` or `<<-EOF` up to the line that is only the marker. */
        private fun heredoc(): Token {
            val startLine = line
            i += if (s[i + 2] == '-') 3 else 2
            val start = i
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            val marker = s.substring(start, i)
            val inner = mutableListOf<Token>()
            val text = StringBuilder()
            while (i < s.length && s[i] != '\n') i++
            while (i < s.length) {
                // At the start of each body line: the marker alone ends the heredoc.
                if (s[i] == '\n') {
                    line++; i++
                    val eol = s.indexOf('\n', i).let { if (it < 0) s.length else it }
                    if (s.substring(i, eol).trim() == marker) { i = eol; break }
                    text.append('\n')
                    continue
                }
                if (s.startsWith("\${", i) || s.startsWith("%{", i)) inner += interpolation(startLine) else text.append(s[i++])
            }
            return Token(Kind.STRING, text.toString().trimStart('\n'), startLine, inner, plain = inner.isEmpty())
        }

        /** The tokens of one `${…}`: up to its closing brace, strings in it included. */
        private fun interpolation(startLine: Int): List<Token> {
            i += 2
            val start = i
            var depth = 1
            while (i < s.length && depth > 0) {
                when (s[i]) {
                    '{' -> depth++
                    '}' -> depth--
                    '"' -> { i++; while (i < s.length && s[i] != '"') { if (s[i] == '\\') i++; i++ } }
                }
                i++
            }
            val inner = Lexer(s.substring(start, (i - 1).coerceAtLeast(start))).tokens()
            return inner.filter { it.kind != Kind.NEWLINE }.map { Token(it.kind, it.text, startLine + it.line - 1, it.inner, it.plain) }
        }
    }

    private class Parser(private val t: List<Token>) {
        private var p = 0

        private fun peek(k: Int = 0) = t.getOrNull(p + k)
        private fun isPunct(k: Int, c: String) = peek(k)?.let { it.kind == Kind.PUNCT && it.text == c } == true

        /** Attributes and blocks up to the matching `}` (or the end, at the top). */
        fun body(topLevel: Boolean): Pair<List<Attribute>, List<Block>> {
            val attributes = mutableListOf<Attribute>()
            val blocks = mutableListOf<Block>()
            while (p < t.size) {
                val tok = t[p]
                when {
                    tok.kind == Kind.NEWLINE || isPunct(0, ",") -> p++
                    isPunct(0, "}") -> { p++; if (!topLevel) return attributes to blocks }
                    tok.kind == Kind.IDENT && (isPunct(1, "=") || isPunct(1, ":")) && !isPunct(2, "=") -> {
                        p += 2
                        val expression = expression()
                        val single = expression.singleOrNull()?.takeIf { it.kind == Kind.STRING && it.plain }
                        attributes += Attribute(tok.text, tok.line, references(expression), single?.text)
                    }
                    tok.kind == Kind.IDENT -> {
                        p++
                        val labels = mutableListOf<String>()
                        while (peek()?.kind == Kind.STRING || peek()?.kind == Kind.IDENT) labels += t[p++].text
                        if (isPunct(0, "{")) {
                            p++
                            val (a, b) = body(topLevel = false)
                            blocks += Block(tok.text, labels, tok.line, a, b)
                        }
                    }
                    else -> p++
                }
            }
            return attributes to blocks
        }

        /** The tokens of an expression: to the end of its line, brackets spanning lines. */
        private fun expression(): List<Token> {
            val out = mutableListOf<Token>()
            var depth = 0
            while (p < t.size) {
                val tok = t[p]
                if (depth == 0 && (tok.kind == Kind.NEWLINE || isPunct(0, "}") || isPunct(0, ","))) break
                if (tok.kind == Kind.PUNCT && tok.text in "([{") depth++
                if (tok.kind == Kind.PUNCT && tok.text in ")]}") depth--
                if (tok.kind != Kind.NEWLINE) out += tok
                p++
            }
            return out
        }

        /**
         * Traversals `a.b.c` (an index `[…]` or a splat `.*` may follow a step), not function calls
         * nor object keys; those in string interpolations too.
         */
        private fun references(tokens: List<Token>): List<List<String>> {
            val found = mutableListOf<List<String>>()
            var k = 0
            fun punct(at: Int, c: String) = tokens.getOrNull(at)?.let { it.kind == Kind.PUNCT && it.text == c } == true
            while (k < tokens.size) {
                val tok = tokens[k]
                if (tok.kind == Kind.STRING) tok.inner.takeIf { it.isNotEmpty() }?.let { found += references(it) }
                val afterDot = punct(k - 1, ".")
                if (tok.kind == Kind.IDENT && !afterDot && !punct(k + 1, "(") && !punct(k + 1, "=") && !punct(k + 1, ":")) {
                    val steps = mutableListOf(tok.text)
                    var m = k + 1
                    while (true) {
                        if (punct(m, ".") && tokens.getOrNull(m + 1)?.kind == Kind.IDENT) { steps += tokens[m + 1].text; m += 2 }
                        else if (punct(m, "[")) {
                            // Skip the index; references inside it are found on their own.
                            var depth = 0
                            val start = m
                            while (m < tokens.size) { if (punct(m, "[")) depth++; if (punct(m, "]")) depth--; m++; if (depth == 0) break }
                            found += references(tokens.subList(start + 1, (m - 1).coerceAtLeast(start + 1)))
                        } else if (punct(m, ".") && punct(m + 1, "*")) m += 2
                        else break
                    }
                    if (steps.size > 1) found += steps
                    k = m
                    continue
                }
                k++
            }
            return found
        }
    }
}
