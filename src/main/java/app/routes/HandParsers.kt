/*
 * Parses Dockerfiles, Makefiles, nginx configs and .gitignore files by hand into view objects, and
 * refuses bad input with a FileViewException of status 422 that names the line. The Dockerfile and
 * Makefile readers first pass text through logicalLines, which joins backslash continuations and
 * keeps each joined line's starting number. The nginx reader tokenizes the whole text and keeps a
 * stack of open blocks. The gitignore reader turns each pattern into a regex with globRegex and
 * settles each given path by the last rule that matches it.
 */
package app.routes

import com.altatix.client.fileview.*

/** Dockerfile, Makefile, nginx and .gitignore, which no library reads; each refuses what its tool would. */
object HandParsers {
    private fun refuse(line: Int, why: String): Nothing = throw FileViewException(422, "Line $line: $why")

    /** Lines with backslash continuations joined, each with the number of the line it starts on. */
    private fun logicalLines(text: String): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        var buf: StringBuilder? = null
        text.lines().forEachIndexed { i, raw ->
            val b = buf ?: StringBuilder().also { out += i + 1 to "" }
            if (raw.endsWith("\\")) buf = b.append(raw.dropLast(1)).append(' ')
            else { out[out.lastIndex] = out.last().first to b.append(raw).toString(); buf = null }
        }
        // A backslash on the last line leaves the buffer open, and this flushes it so its text is
        // kept.
        buf?.let { out[out.lastIndex] = out.last().first to it.toString() }
        return out
    }

    private val WORDS = Regex("\\s+")

    fun dockerfile(text: String): DockerfileView {
        val args = mutableListOf<DockerInstruction>()
        val stages = mutableListOf<DockerStage>()
        for ((line, content) in logicalLines(text)) {
            val code = content.trim()
            if (code.isEmpty() || code.startsWith("#")) continue
            // The keyword is the text before the first space, upper-cased; a bare "RUN" gets empty
            // args.
            val step = DockerInstruction(line, code.substringBefore(' ').uppercase(), code.substringAfter(' ', "").trim())
            when {
                step.keyword == "FROM" -> {
                    // Flags are dropped, so "FROM --platform=x alpine AS build" gives image alpine
                    // and stage name build; a name is taken only when the second word is AS, in
                    // any case.
                    val words = step.args.split(WORDS).filter { it.isNotEmpty() && !it.startsWith("--") }
                    if (words.isEmpty()) refuse(line, "FROM names no image.")
                    stages += DockerStage(words.getOrNull(2)?.takeIf { words[1].equals("AS", true) }, words[0], mutableListOf())
                }
                // Only ARG may precede the first FROM and goes to the global args; every later
                // instruction joins the newest stage, whose list is created mutable, so the cast
                // holds.
                stages.isNotEmpty() -> (stages.last().instructions as MutableList) += step
                step.keyword == "ARG" -> args += step
                else -> refuse(line, "${step.keyword} comes before the first FROM.")
            }
        }
        if (stages.isEmpty()) throw FileViewException(422, "This Dockerfile has no FROM.")
        return DockerfileView(args, stages)
    }

    private val ASSIGNMENT = Regex("""^(?:export\s+|override\s+)?([^\s:=#?+!]+)\s*(::=|:=|\?=|\+=|!=|=)\s*(.*)$""")
    private val DIRECTIVES = setOf("include", "-include", "sinclude", "ifeq", "ifneq", "ifdef", "ifndef", "else", "endif", "export", "unexport", "vpath")

    fun makefile(text: String): MakefileView {
        val variables = linkedMapOf<String, String>()
        val targets = linkedMapOf<String, MakeTarget>()
        var rule: List<MakeTarget> = emptyList()
        var define: String? = null
        for ((line, content) in logicalLines(text)) {
            // Everything after the first '#' is cut for matching, even inside quotes; define
            // bodies store the uncut content.
            val code = content.substringBefore('#').trim()
            when {
                // define NAME … endef holds a multi-line value.
                define != null -> if (code == "endef") define = null else variables.merge(define!!, content) { a, b -> "$a\n$b" }
                code.startsWith("define ") -> define = code.split(WORDS)[1]
                content.isBlank() -> Unit
                // A tab-led line is a recipe for every target of the last rule line. The rule is
                // not reset by assignments or directives, so recipes after them still attach to
                // it.
                content.startsWith("\t") -> rule.ifEmpty { refuse(line, "recipe commences before first target.") }
                    .forEach { (it.recipe as MutableList) += content.substring(1) }
                code.isEmpty() || code.substringBefore(' ') in DIRECTIVES -> Unit
                ASSIGNMENT.matches(code) -> {
                    val (name, op, value) = ASSIGNMENT.find(code)!!.destructured
                    // += joins onto any earlier value with a space; every other operator stores
                    // the value text as written, unexpanded.
                    variables[name] = if (op == "+=") listOfNotNull(variables[name], value).joinToString(" ") else value
                }
                ':' !in code -> refuse(line, "missing separator.")
                else -> {
                    val rest = code.substringAfter(':').removePrefix(":")
                    // Splitting on '|' folds order-only prerequisites in: "a b: c | d ; echo"
                    // gives a and b each prerequisites c and d and recipe echo.
                    val prerequisites = rest.substringBefore(';').split(Regex("[\\s|]+")).filter { it.isNotEmpty() }
                    // A target named again keeps the line of its first rule and gathers the
                    // prerequisites of each rule.
                    rule = code.substringBefore(':').split(WORDS).filter { it.isNotEmpty() }.map { name ->
                        targets.getOrPut(name) { MakeTarget(name, mutableListOf(), mutableListOf(), false, line) }
                            .also { (it.prerequisites as MutableList) += prerequisites }
                    }
                    // `target: prerequisites ; recipe` has its first recipe line on the rule's line.
                    if (';' in rest) rule.forEach { (it.recipe as MutableList) += rest.substringAfter(';').trim() }
                }
            }
        }
        val phony = targets[".PHONY"]?.prerequisites.orEmpty()
        // The prerequisites of .PHONY mark the phony targets, and .PHONY itself is left out.
        return MakefileView(variables, targets.values.filter { it.name != ".PHONY" }.map { it.copy(phony = it.name in phony) })
    }

    // The alternatives in order are a comment to the end of the line, a quoted string without
    // escapes, one of ; { }, or a bare word.
    private val NGINX_TOKEN = Regex("""#.*|"[^"]*"|'[^']*'|[;{}]|[^\s;{}]+""")

    fun nginx(text: String): NginxView {
        val stack = ArrayDeque(listOf(mutableListOf<NginxDirective>()))
        val words = mutableListOf<Pair<Int, String>>()
        var line = 1
        var at = 0
        fun end(block: MutableList<NginxDirective>?) {
            if (words.isEmpty()) refuse(line, "a directive without a name.")
            stack.last() += NginxDirective(words[0].second, words.drop(1).map { it.second }, words[0].first, block)
            words.clear()
        }
        for (token in NGINX_TOKEN.findAll(text)) {
            // The count covers the newlines from the previous token's start, so newlines inside a
            // multi-line quoted token are counted once the next token is reached.
            line += text.substring(at, token.range.first).count { it == '\n' }
            at = token.range.first
            val t = token.value
            when {
                t.startsWith("#") -> Unit
                t == ";" -> end(null)
                // The brace closes the pending words as a block directive, and its child list then
                // receives what follows.
                t == "{" -> mutableListOf<NginxDirective>().let { end(it); stack.addLast(it) }
                // A } with words still pending, meaning a missing ;, or with no open block is
                // refused.
                t == "}" -> if (words.isNotEmpty() || stack.size == 1) refuse(line, "unexpected \"}\".") else stack.removeLast()
                else -> words += line to t.removeSurrounding("\"").removeSurrounding("'")
            }
        }
        if (words.isNotEmpty() || stack.size > 1) refuse(line, "unexpected end of file.")
        return NginxView(stack.first())
    }

    fun gitignore(text: String, paths: List<String>): GitignoreView {
        val rules = text.lines().mapIndexedNotNull { i, raw ->
            var p = raw.trimEnd()
            if (p.isEmpty() || p.startsWith("#")) return@mapIndexedNotNull null
            val negated = p.startsWith("!")
            // "\#" and "\!" start a literal pattern.
            p = p.removePrefix("!").removePrefix("\\")
            val directoryOnly = p.endsWith("/")
            p = p.trimEnd('/')
            // A slash anywhere but at the end ties the pattern to the .gitignore's folder.
            val anchored = '/' in p
            GitignoreRule(i + 1, raw.trim(), negated, directoryOnly, anchored) to globRegex(p.removePrefix("/"), anchored)
        }
        fun ignores(path: String, isDir: Boolean) =
            rules.lastOrNull { (rule, regex) -> (isDir || !rule.directoryOnly) && regex.matches(path) }?.first?.negated == false
        val ignored = paths.associateWith { raw ->
            val parts = raw.trim('/').split('/')
            // A file under an ignored folder stays ignored: git does not look inside that folder.
            (1 until parts.size).any { n -> ignores(parts.take(n).joinToString("/"), true) } || ignores(parts.joinToString("/"), raw.endsWith("/"))
        }
        return GitignoreView(rules.map { it.first }, ignored)
    }

    private fun globRegex(glob: String, anchored: Boolean): Regex {
        // Unanchored patterns may follow any folder prefix; Regex.matches then requires the whole
        // path to match.
        val out = StringBuilder(if (anchored) "" else "(?:.*/)?")
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            val close = if (c == '[') glob.indexOf(']', i + 1) else -1
            when {
                // Adding 2 here plus the shared increment below skips all three characters.
                glob.startsWith("**/", i) -> out.append("(?:.*/)?").also { i += 2 }
                glob.startsWith("/**", i) && i + 3 == glob.length -> out.append("/.*").also { i += 2 }
                c == '*' -> out.append("[^/]*")
                c == '?' -> out.append("[^/]")
                // A [ with a later ] becomes a character class, with a leading ! turned into ^; a
                // [ with no ] is escaped as a literal.
                close > i -> out.append('[').append(glob.substring(i + 1, close).replace(Regex("^!"), "^")).append(']').also { i = close }
                else -> out.append(Regex.escape(c.toString()))
            }
            i++
        }
        return Regex(out.toString())
    }
}
