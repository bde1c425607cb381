package app.routes

import com.altatix.client.fileview.DockerInstruction
import com.altatix.client.fileview.DockerStage
import com.altatix.client.fileview.DockerfileView
import com.altatix.client.fileview.GitignoreRule
import com.altatix.client.fileview.GitignoreView
import com.altatix.client.fileview.MakeTarget
import com.altatix.client.fileview.MakefileView
import com.altatix.client.fileview.NginxDirective
import com.altatix.client.fileview.NginxView

/**
 * The file formats no Maven Central library reads: Dockerfile, Makefile, nginx config and
 * .gitignore. Each throws [FileViewException] (422) where the tool itself would refuse the file.
 */
object HandParsers {
    private fun refuse(line: Int, why: String): Nothing = throw FileViewException(422, "Line $line: $why")

    /** Lines with backslash continuations joined, each with the number of the line it starts on. */
    private fun logicalLines(text: String, keep: (String) -> Boolean = { true }): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        var start = 0
        val buf = StringBuilder()
        text.lines().forEachIndexed { i, raw ->
            if (buf.isEmpty()) start = i + 1
            if (buf.isNotEmpty() && !keep(raw)) return@forEachIndexed
            if (raw.endsWith("\\")) buf.append(raw.dropLast(1)).append(' ')
            else {
                out += start to buf.append(raw).toString()
                buf.clear()
            }
        }
        if (buf.isNotEmpty()) out += start to buf.toString()
        return out
    }

    fun dockerfile(text: String): DockerfileView {
        val args = mutableListOf<DockerInstruction>()
        val stages = mutableListOf<DockerStage>()
        // Comment lines inside a continued instruction are dropped, as Docker does.
        for ((line, content) in logicalLines(text) { !it.trimStart().startsWith("#") }) {
            val trimmed = content.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            val instruction = DockerInstruction(line, trimmed.substringBefore(' ').uppercase(), trimmed.substringAfter(' ', "").trim())
            when {
                instruction.keyword == "FROM" -> {
                    val words = instruction.args.split(Regex("\\s+")).filterNot { it.startsWith("--") }
                    if (words.isEmpty() || words[0].isEmpty()) refuse(line, "FROM names no image.")
                    val name = if (words.size >= 3 && words[1].equals("AS", ignoreCase = true)) words[2] else null
                    stages += DockerStage(name, words[0], mutableListOf())
                }
                stages.isNotEmpty() -> (stages.last().instructions as MutableList) += instruction
                instruction.keyword == "ARG" -> args += instruction
                else -> refuse(line, "${instruction.keyword} comes before the first FROM.")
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
        val phony = mutableSetOf<String>()
        var current: List<MakeTarget> = emptyList()
        var inDefine: String? = null
        for ((line, content) in logicalLines(text)) {
            if (inDefine != null) {
                if (content.trim() == "endef") inDefine = null
                else variables[inDefine] = (variables[inDefine]?.let { it + "\n" } ?: "") + content
                continue
            }
            if (content.isBlank()) continue
            if (content.startsWith("\t")) {
                if (current.isEmpty()) refuse(line, "recipe commences before first target.")
                current.forEach { (it.recipe as MutableList) += content.substring(1) }
                continue
            }
            val code = content.substringBefore('#').trim()
            if (code.isEmpty()) continue
            val first = code.substringBefore(' ')
            if (first == "define") {
                inDefine = code.substringAfter(' ').trim().substringBefore(' ')
                continue
            }
            val assignment = ASSIGNMENT.find(code)
            if (assignment != null) {
                val (name, op, value) = assignment.destructured
                variables[name] = if (op == "+=") listOfNotNull(variables[name], value).joinToString(" ") else value
                continue
            }
            if (first in DIRECTIVES) continue
            if (':' !in code) refuse(line, "missing separator.")
            val names = code.substringBefore(':').split(Regex("\\s+")).filter { it.isNotEmpty() }
            val rest = code.substringAfter(':').removePrefix(":")
            val prerequisites = rest.substringBefore(';').split(Regex("[\\s|]+")).filter { it.isNotEmpty() }
            if (names == listOf(".PHONY")) phony += prerequisites
            current = names.map { name ->
                targets.getOrPut(name) { MakeTarget(name, mutableListOf(), mutableListOf(), false, line) }
                    .also { (it.prerequisites as MutableList) += prerequisites }
            }
            // `target: prerequisites ; recipe` puts the first recipe line on the rule's own line.
            if (';' in rest) current.forEach { (it.recipe as MutableList) += rest.substringAfter(';').trim() }
        }
        return MakefileView(variables, targets.values.filter { it.name != ".PHONY" }.map { it.copy(phony = it.name in phony) })
    }

    fun nginx(text: String): NginxView {
        val stack = ArrayDeque<MutableList<NginxDirective>>().apply { addLast(mutableListOf()) }
        val words = mutableListOf<String>()
        var wordsLine = 1
        var line = 1
        var i = 0
        fun add(block: MutableList<NginxDirective>?) {
            if (words.isEmpty()) refuse(line, "unexpected \"${if (block == null) ";" else "{"}\".")
            stack.last() += NginxDirective(words[0], words.drop(1), wordsLine, block)
            words.clear()
        }
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\n' -> line++
                c.isWhitespace() -> Unit
                c == '#' -> while (i + 1 < text.length && text[i + 1] != '\n') i++
                c == ';' -> add(null)
                c == '{' -> mutableListOf<NginxDirective>().let { add(it); stack.addLast(it) }
                c == '}' -> {
                    if (words.isNotEmpty() || stack.size == 1) refuse(line, "unexpected \"}\".")
                    stack.removeLast()
                }
                else -> {
                    if (words.isEmpty()) wordsLine = line
                    val word = StringBuilder()
                    if (c == '"' || c == '\'') {
                        val end = text.indexOf(c, i + 1).takeIf { it > 0 } ?: refuse(line, "unterminated string.")
                        word.append(text, i + 1, end)
                        line += text.substring(i, end).count { it == '\n' }
                        i = end
                    } else {
                        while (i < text.length && !text[i].isWhitespace() && text[i] !in ";{}") word.append(text[i++])
                        i--
                    }
                    words += word.toString()
                }
            }
            i++
        }
        if (words.isNotEmpty()) refuse(line, "unexpected end of file, expecting \";\" or \"}\".")
        if (stack.size > 1) refuse(line, "unexpected end of file, expecting \"}\".")
        return NginxView(stack.first())
    }

    private class Rule(val rule: GitignoreRule, val regex: Regex)

    fun gitignore(text: String, paths: List<String>): GitignoreView {
        val rules = text.lines().mapIndexedNotNull { i, raw ->
            // Trailing spaces are dropped unless escaped; "\#" and "\!" start a literal pattern.
            var p = raw.replace(Regex("(?<!\\\\)\\s+$"), "")
            if (p.isEmpty() || p.startsWith("#")) return@mapIndexedNotNull null
            val negated = p.startsWith("!")
            if (negated) p = p.substring(1)
            if (p.startsWith("\\#") || p.startsWith("\\!")) p = p.substring(1)
            val directoryOnly = p.endsWith("/")
            p = p.trimEnd('/')
            // A slash anywhere but at the end ties the pattern to the .gitignore's folder.
            val anchored = '/' in p
            Rule(GitignoreRule(i + 1, raw.trim(), negated, directoryOnly, anchored), globRegex(p.removePrefix("/"), anchored))
        }
        fun matches(path: String, isDir: Boolean): Boolean? =
            rules.lastOrNull { (isDir || !it.rule.directoryOnly) && it.regex.matches(path) }?.let { !it.rule.negated }
        val ignored = paths.associateWith { raw ->
            val parts = raw.trim('/').split('/')
            // A file under an ignored folder stays ignored: git does not look inside that folder.
            (1 until parts.size).any { n -> matches(parts.take(n).joinToString("/"), true) == true } ||
                matches(parts.joinToString("/"), raw.endsWith("/")) == true
        }
        return GitignoreView(rules.map { it.rule }, ignored)
    }

    private fun globRegex(glob: String, anchored: Boolean): Regex {
        val out = StringBuilder(if (anchored) "" else "(?:.*/)?")
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            when {
                glob.startsWith("**/", i) -> { out.append("(?:.*/)?"); i += 2 }
                glob.startsWith("/**", i) && i + 3 == glob.length -> { out.append("/.*"); i += 2 }
                c == '*' -> out.append("[^/]*")
                c == '?' -> out.append("[^/]")
                c == '[' && glob.indexOf(']', i + 1) > i -> {
                    val end = glob.indexOf(']', i + 1)
                    out.append('[').append(glob.substring(i + 1, end).replace("\\", "\\\\").replace(Regex("^!"), "^")).append(']')
                    i = end
                }
                c == '\\' && i + 1 < glob.length -> out.append(Regex.escape(glob[++i].toString()))
                else -> out.append(Regex.escape(c.toString()))
            }
            i++
        }
        return Regex(out.toString())
    }
}
