/*
 * Builds an activity diagram of start, end, steps, decisions and loops from one function's source
 * lines, and also reads its parameters and returns slices of its source. statements() finds where
 * the body opens. block() and branch() turn the body into a tree of Simple, Branch and Loop
 * statements, using extent() to find where each indented block ends. diagram() then walks that
 * tree, linking each statement's open exits to the next node. A step counts as a call when any of
 * the given flow edges sits on its lines.
 */
package app.routes

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkInput

/**
 * Reads a function's steps from its source lines, in any of the indexed languages: blocks are
 * told by indentation (braces close them, Python's colons open them), which holds for formatted
 * code and needs no grammar per language.
 */
internal class ActivityReader(private val node: FlowNode, code: String, private val calls: List<FlowEdge>) {
    private val lines = code.lines().mapIndexed { i, text -> Line(node.startLine + i, text) }

    private class Line(val number: Int, val text: String) {
        val trimmed = text.trim()
        val indent = text.length - text.trimStart().length
        /**
         * Comment lines count as blank, so block() skips them and extent() lets them sit inside a
         * block.
         */
        val blank = trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.startsWith("/*") || trimmed.startsWith("*")
    }

    /**
     * Each statement keeps its first and last source line, which become the node's range.
     */
    private sealed class Statement(val line: Int, val endLine: Int)
    private class Simple(line: Int, endLine: Int, val text: String, val kind: String) : Statement(line, endLine)
    private class Branch(line: Int, endLine: Int, val condition: String, val then: List<Statement>, val otherwise: List<Statement>) : Statement(line, endLine)
    private class Loop(line: Int, endLine: Int, val condition: String, val body: List<Statement>) : Statement(line, endLine)

    /** The source of lines [from]..[to], for the steps of a walk. */
    fun code(from: Int, to: Int): String = lines.filter { it.number in from..to }.joinToString("\n") { it.text }

    /** The parameters, from the parentheses after the function's name in its first lines. */
    fun inputs(): List<WalkInput> {
        // A label such as "parse()" is searched for as "parse".
        val name = node.label.removeSuffix("()")
        // The first five lines are joined so that a signature wrapped over several lines still
        // parses as one.
        val header = lines.take(5).joinToString(" ") { it.trimmed }
        // Finds the index of the "(" after the name, allowing type arguments between them, as in
        // "foo<T>(". There are no inputs when the name is not found in the header.
        val open = Regex("\\b${Regex.escape(name)}\\s*(<[^>]*>)?\\s*\\(").find(header)?.range?.last ?: return emptyList()
        val close = closing(header, open) ?: return emptyList()
        // Defaults after "=" are dropped. Angle brackets count as nesting, so "m: Map<K, V>" stays
        // one parameter.
        return topLevel(header.substring(open + 1, close), ',', angles = true).mapNotNull { parameter(it.substringBefore('=').trim()) }
    }

    private fun parameter(text: String): WalkInput? {
        if (text.isEmpty() || text == "self" || text == "cls") return null
        // Removes annotations such as @Size(1) and a leading "..." before the text is split.
        val clean = text.replace(Regex("@\\w+(\\([^)]*\\))?\\s*"), "").removePrefix("...").trim()
        if (':' in clean) {
            // Handles the "name: type" form. For example, "vararg items: String" gives items of
            // type String, and "*args: int" gives args.
            return WalkInput(clean.substringBefore(':').trim().split(Regex("\\s+")).last().trimStart('*'), clean.substringAfter(':').trim().ifEmpty { null })
        }
        val words = clean.split(Regex("\\s+"))
        // A lone word is an untyped name; "**kwargs" gives kwargs.
        if (words.size == 1) return WalkInput(words[0].trimStart('*', '&'), null)
        // Go writes the name before the type; Java, C and the rest after it.
        return if (node.file.endsWith(".go")) WalkInput(words[0], words.drop(1).joinToString(" "))
        else WalkInput(words.last().trimStart('*', '&'), words.dropLast(1).joinToString(" "))
    }

    fun diagram(): ActivityDiagram {
        val nodes = mutableListOf<ActivityNode>()
        val edges = mutableListOf<ActivityEdge>()
        // Ids follow creation order, so start is n0 and end is n1. Titles are cut to 120
        // characters.
        fun add(title: String, kind: String, line: Int, endLine: Int) = ActivityNode("n${nodes.size}", title.take(120), kind, line, endLine).also { nodes += it }.id
        // A labelled exit on a plain flow link becomes a "branch" edge.
        fun link(from: List<Pair<String, String?>>, to: String, kind: String = "flow") = from.forEach { (id, label) ->
            edges += ActivityEdge("e${edges.size}", id, to, label, if (label != null && kind == "flow") "branch" else kind)
        }
        val start = add(node.label, "start", node.startLine, node.startLine)
        val end = add("end", "end", node.endLine, node.endLine)
        // The innermost loop's head, and its breaks, which leave it with its "done" exit.
        var loop: String? = null
        var breaks = mutableListOf<Pair<String, String?>>()
        // Returns the open exits, the (node, label) pairs still waiting for the next statement.
        // The list is empty when every path returned, broke or continued, so whatever follows gets
        // no incoming edge.
        fun emit(statements: List<Statement>, entry: List<Pair<String, String?>>): List<Pair<String, String?>> {
            var current = entry
            for (s in statements) {
                current = when (s) {
                    is Simple -> {
                        val id = add(s.text, s.kind, s.line, s.endLine)
                        link(current, id)
                        when {
                            // A return, throw or raise links straight to the end node and leaves
                            // nothing open.
                            s.kind == "return" -> emptyList<Pair<String, String?>>().also { link(listOf(id to null), end) }
                            loop != null && s.text == "continue" -> emptyList<Pair<String, String?>>().also { link(listOf(id to null), loop!!, "loop") }
                            loop != null && s.text == "break" -> emptyList<Pair<String, String?>>().also { breaks += id to null }
                            else -> listOf(id to null)
                        }
                    }
                    is Branch -> {
                        val id = add(s.condition, "decision", s.line, s.line)
                        link(current, id)
                        // Both arms' exits stay open. An if without an else has an empty
                        // otherwise, so its "no" exit passes unchanged to the next statement.
                        emit(s.then, listOf(id to "yes")) + emit(s.otherwise, listOf(id to "no"))
                    }
                    is Loop -> {
                        val id = add(s.condition, "loop", s.line, s.line)
                        link(current, id)
                        // Saves the enclosing loop and its breaks, then restores them afterwards,
                        // so a break inside a nested loop leaves only the innermost one.
                        val outer = loop to breaks
                        loop = id
                        breaks = mutableListOf()
                        // The body's fall-through exits go back to the head as "loop" edges.
                        link(emit(s.body, listOf(id to "repeat")), id, "loop")
                        // The loop is left by the head's "done" exit and by each break collected
                        // in its body.
                        val exits = listOf(id to "done") + breaks
                        loop = outer.first
                        breaks = outer.second
                        exits
                    }
                }
            }
            return current
        }
        // Whatever is still open after the body flows to the end node.
        link(emit(statements(), listOf(start to null)), end)
        val notes = listOf("Read from the source lines of ${node.file}:${node.startLine}-${node.endLine}; blocks follow indentation.")
        return ActivityDiagram(node.id, node.label, node.file, nodes, edges, notes)
    }

    /** The body's statements: after the line that opens the body, or the expression of a one-line function. */
    private fun statements(): List<Statement> {
        // The body opens on the first line that has a "{" or ends with ":", which may be the
        // signature line itself.
        val opens = lines.indexOfFirst { '{' in it.trimmed || it.trimmed.endsWith(":") }
        if (opens < 0 || opens == lines.lastIndex) {
            // One line: `{ a; b }`, `def f(): x`, `= x` or `=> x`.
            val line = lines.getOrNull(maxOf(opens, 0)) ?: return emptyList()
            val t = line.trimmed
            val body = when {
                '{' in t -> t.substringAfter('{').substringBeforeLast('}')
                t.endsWith(":") -> ""
                "=>" in t -> t.substringAfter("=>")
                else -> t.substringAfter('=', "")
            }
            // Splits at top-level semicolons, so "{ a(); b() }" gives the two steps "a()" and
            // "b()", both on the same line.
            return topLevel(body, ';').map { it.trim() }.filter { it.isNotEmpty() }.map { simple(it, line.number, line.number) }
        }
        // A closing "}" line at the end is not part of the body.
        val body = lines.subList(opens + 1, lines.size).let { if (it.lastOrNull()?.trimmed?.startsWith("}") == true) it.dropLast(1) else it }
        return block(body)
    }

    private fun block(body: List<Line>): List<Statement> {
        val out = mutableListOf<Statement>()
        var i = 0
        while (i < body.size) {
            val line = body[i]
            // Lines made only of closers, such as "});", are skipped.
            if (line.blank || line.trimmed.matches(Regex("[})\\];]+"))) { i++; continue }
            val extent = extent(body, i)
            val inner = body.subList(i + 1, extent)
            val head = line.trimmed
            when {
                // branch() consumes the else lines too and returns the index after them, so the
                // usual i = extent step is skipped.
                isBranch(head) -> {
                    val (branch, next) = branch(body, i)
                    out += branch
                    i = next
                    continue
                }
                // A loop's range ends at the last line of its body.
                Regex("^(for|while|foreach|do)\\b").containsMatchIn(head) ->
                    out += Loop(line.number, inner.lastOrNull()?.number ?: line.number, condition(head), block(inner))
                // try, when, with, a lambda: the head, then the block's own steps.
                head.endsWith("{") || head.endsWith(":") -> {
                    out += simple(head, line.number, line.number)
                    out += block(inner)
                }
                else -> out += simple(head, line.number, inner.lastOrNull { !it.blank }?.number ?: line.number)
            }
            i = extent
        }
        return out
    }

    /** An if at [at] with its else-ifs and else; returns it and the index after it. */
    private fun branch(body: List<Line>, at: Int): Pair<Branch, Int> {
        val line = body[at]
        val extent = extent(body, at)
        val inner = body.subList(at + 1, extent)
        val inline = inline(line.trimmed)
        // With no deeper lines, a one-line if supplies its own step, as in "if (x) return 1".
        val then = if (inner.isEmpty() && inline != null) listOf(simple(inline, line.number, line.number)) else block(inner)
        // An else may follow on the closing brace's line or the next one.
        var next = extent
        // Steps over lines of only "}" at or left of the if, so an else on the line after a
        // closing brace is still found. A "} else {" line matches isElse directly.
        while (next < body.size && body[next].trimmed.matches(Regex("}+")) && body[next].indent <= line.indent) next++
        val elseLine = body.getOrNull(next)?.takeIf { it.indent <= line.indent && isElse(it.trimmed) }
            ?: return Branch(line.number, body[extent - 1].number, condition(line.trimmed), then, emptyList()) to extent
        // An else-if becomes the only statement of the otherwise arm, so a chain becomes nested
        // decisions.
        if (isBranch(elseLine.trimmed)) {
            val (nested, after) = branch(body, next)
            return Branch(line.number, nested.endLine, condition(line.trimmed), then, listOf(nested)) to after
        }
        val elseEnd = extent(body, next)
        // An else with no block uses its inline text; "else: return 0" gives the step "return 0".
        val otherwise = body.subList(next + 1, elseEnd).let { if (it.isEmpty()) listOfNotNull(inline(elseLine.trimmed)?.let { t -> simple(t, elseLine.number, elseLine.number) }) else block(it) }
        return Branch(line.number, body[elseEnd - 1].number, condition(line.trimmed), then, otherwise) to elseEnd
    }

    /** The index after [at]'s block: the lines indented deeper than it, with blank ones between. */
    private fun extent(body: List<Line>, at: Int): Int {
        var j = at + 1
        // For a head at indent 4, lines at indent 8 and blank lines are taken until the first
        // non-blank line at indent 4 or less. Trailing blank lines are then given back, so they
        // stay outside the block.
        while (j < body.size && (body[j].blank || body[j].indent > body[at].indent)) j++
        while (j > at + 1 && body[j - 1].blank) j--
        return j
    }

    /**
     * The optional leading "}" lets "} else if" match.
     */
    private fun isBranch(head: String) = Regex("^(}\\s*)?(else\\s+if|elif|if)\\b").containsMatchIn(head)

    /**
     * elif counts as an else here, and isBranch() then hands it to branch().
     */
    private fun isElse(head: String) = Regex("^(}\\s*)?(else|elif)\\b").containsMatchIn(head)

    /** The condition of an if or loop head, without the keyword, brackets and the opening brace or colon. */
    private fun condition(head: String): String {
        val t = head.replace(Regex("^(}\\s*)?(else\\s+if|elif|if|for|foreach|while|do)\\b\\s*"), "")
        // A bracketed condition is taken up to its matching bracket, so "if (a(b)) {" gives
        // "a(b)". Otherwise a trailing "{" or ":" is removed, so "while x > 0:" gives "x > 0".
        if (t.startsWith("(")) closing(t, 0)?.let { return t.substring(1, it).trim() }
        return t.removeSuffix("{").trim().removeSuffix(":").trim()
    }

    /** What a one-line if or else does after its condition: `if (x) return 1`, `if x: return 1`. */
    private fun inline(head: String): String? {
        val t = head.replace(Regex("^(}\\s*)?(else\\s+if|elif|if|else)\\b\\s*"), "")
        val rest = when {
            // For a plain else, everything after the keyword is the inline step.
            head.replace(Regex("^}\\s*"), "").startsWith("else") && !isBranch(head) -> t
            // The text after the matching ")" is the inline step. An unmatched bracket gives "",
            // which ends as null.
            t.startsWith("(") -> closing(t, 0)?.let { t.substring(it + 1) } ?: ""
            ':' in t -> t.substringAfter(':')
            else -> ""
        }
        // Strips the colon and braces, so "if (x) { y() }" gives "y()" and a bare "if x:" gives
        // null.
        return rest.trim().removePrefix(":").removePrefix("{").removeSuffix("}").trim().ifEmpty { null }
    }

    private fun simple(text: String, line: Int, endLine: Int): Simple {
        val kind = when {
            Regex("^(return|throw|raise)\\b").containsMatchIn(text) -> "return"
            // A step is a call when any flow edge's line lies within its range.
            calls.any { it.line in line..endLine } -> "call"
            else -> "action"
        }
        return Simple(line, endLine, text.removeSuffix(";").removeSuffix("{").trim(), kind)
    }

    companion object {
        /** The index of the bracket closing the one at [open]. */
        fun closing(text: String, open: Int): Int? {
            // One depth counts all bracket kinds together. For example, "(a[1])" from 0 returns 5,
            // and an unclosed bracket returns null.
            var depth = 0
            for (i in open until text.length) {
                when (text[i]) {
                    '(', '[', '{' -> depth++
                    ')', ']', '}' -> if (--depth == 0) return i
                }
            }
            return null
        }

        /**
         * [text] split at [separator]s outside brackets and [quotes]; [angles] counts `<>` as brackets
         * (type arguments).
         */
        fun topLevel(text: String, separator: Char, angles: Boolean = false, quotes: String = "\"'"): List<String> {
            val parts = mutableListOf<String>()
            var depth = 0
            var quote: Char? = null
            val part = StringBuilder()
            for (c in text) {
                when {
                    // Inside a quote, separators and brackets are copied as plain text until the
                    // same quote char closes it.
                    quote != null -> if (c == quote) quote = null
                    c in quotes -> quote = c
                    c in "([{" || (angles && c == '<') -> depth++
                    c in ")]}" || (angles && c == '>') -> depth--
                    c == separator && depth == 0 -> { parts += part.toString(); part.clear(); continue }
                }
                part.append(c)
            }
            // Only a blank last part is dropped, so "a," gives ["a"] while "a,,b" keeps an empty
            // middle part.
            if (part.isNotBlank()) parts += part.toString()
            return parts
        }
    }
}
