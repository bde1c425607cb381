package app.routes

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.JourneyStop
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceMessage
import com.altatix.client.response.ValueJourney
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkInput
import com.altatix.client.response.WalkStep
import com.altatix.client.response.WalkStructure
import dev.langchain4j.model.chat.ChatModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Walkthroughs of one function of the open folder: its steps (the activity diagram read from its
 * source), parameters, callers and callees, calls in order, where a value goes, and a walk through
 * its branches for given inputs. Functions are found by the code map and read from the index;
 * the AI sequence diagram's explanation comes from [model]. A null answer means the index has no
 * such function.
 */
class WalkthroughService(
    private val index: CallChainFetcher,
    private val codemap: CodemapService,
    private val model: ChatModel,
) : ActivityIndex {
    /** The AI explanations asked for, by snapshot, function and focus: asked again only when fresh. */
    private val explained = ConcurrentHashMap<String, SequenceDiagram>()

    private class Function(val node: FlowNode, val reader: ActivityReader)

    /** The function [symbol] names (an id, a name or Owner.name), callables before types. */
    private suspend fun function(symbol: String): Function? {
        if (symbol.isBlank()) return null
        val node = codemap.find(symbol).sortedBy { !it.label.endsWith("()") }.firstOrNull() ?: return null
        val code = index.codeSpan(node.id)?.code ?: return null
        return Function(node, ActivityReader(node, code, calls(node.id, true)))
    }

    private fun calls(id: String, outgoing: Boolean) = index.findEdges(id, outgoing).filter { it.type == "call" }

    override suspend fun activity(symbol: String): ActivityDiagram? = getActivityDiagram(symbol)

    suspend fun getActivityDiagram(symbol: String): ActivityDiagram? = function(symbol)?.reader?.diagram()

    suspend fun getStructure(symbol: String): WalkStructure? {
        val f = function(symbol) ?: return null
        val callers = calls(f.node.id, false).mapNotNull { index.findNode(it.from) }.distinctBy { it.id }
        val callees = calls(f.node.id, true).mapNotNull { index.findNode(it.to) }.distinctBy { it.id }
        val steps = f.reader.diagram().nodes.filter { it.kind != "start" && it.kind != "end" }
        return WalkStructure(f.node, f.reader.inputs(), steps, callers, callees)
    }

    suspend fun getWalkInputs(symbol: String): List<WalkInput> = function(symbol)?.reader?.inputs().orEmpty()

    /** The code map's entry points: functions nobody calls that call others. */
    suspend fun getDiagramEntries(): List<FlowEntry> = codemap.tour().entries.map { FlowEntry(it.id, it.label, it.file, it.startLine) }

    /** The calls [symbol] makes, in line order, and theirs, [depth] calls deep; each function is opened once. */
    suspend fun getSequenceDiagram(symbol: String, depth: Int): SequenceDiagram? {
        val start = function(symbol)?.node ?: return null
        val messages = mutableListOf<SequenceMessage>()
        val opened = HashSet<String>()
        fun participant(node: FlowNode) = node.owner ?: node.file.substringAfterLast('/')
        fun visit(node: FlowNode, level: Int) {
            if (level >= depth.coerceIn(1, 12) || !opened.add(node.id)) return
            for (edge in calls(node.id, true).sortedBy { it.line }) {
                val callee = index.findNode(edge.to) ?: continue
                messages += SequenceMessage(participant(node), participant(callee), callee.label, edge.line, level + 1)
                visit(callee, level + 1)
            }
        }
        visit(start, 0)
        val participants = (listOf(participant(start)) + messages.flatMap { listOf(it.from, it.to) }).distinct()
        return SequenceDiagram(start.id, participants, messages)
    }

    /** The sequence diagram from the index, with the model's explanation of it as a note. */
    suspend fun getSequenceDiagramAi(symbol: String, focus: String, fresh: Boolean): SequenceDiagram? {
        val diagram = getSequenceDiagram(symbol, 6) ?: return null
        val key = "${index.indexStatus().snapshot}|${diagram.symbolId}|$focus"
        if (!fresh) explained[key]?.let { return it }
        val calls = diagram.messages.joinToString("; ") { "${it.from} -> ${it.to}: ${it.label}" }
        val prompt = "Explain the call sequence of ${diagram.symbolId}" +
            (if (focus.isBlank()) "" else ", focusing on $focus") + ". The calls in order: $calls"
        val answer = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return diagram.copy(notes = diagram.notes + answer).also { explained[key] = it }
    }

    /** Every line of [symbol] that uses the value [name], followed into the functions it is passed to; null when none does. */
    suspend fun getValueJourney(symbol: String, name: String): ValueJourney? {
        val f = function(symbol) ?: return null
        val stops = mutableListOf<JourneyStop>()
        follow(f, name.trim(), stops, HashSet(), 0)
        return if (stops.isEmpty()) null else ValueJourney(f.node.id, name, stops)
    }

    private suspend fun follow(f: Function, name: String, stops: MutableList<JourneyStop>, seen: MutableSet<String>, depth: Int) {
        if (name.isEmpty() || !seen.add("${f.node.id}|$name")) return
        val word = Regex("\\b${Regex.escape(name)}\\b")
        val calls = calls(f.node.id, true)
        for (line in f.node.startLine..f.node.endLine) {
            val text = f.reader.code(line, line)
            // The name inside a string literal is text, not the value.
            val code = text.replace(STRING_LITERAL, "\"\"")
            if (!word.containsMatchIn(code)) continue
            // The value goes on where it is an argument of a call on this line: into the callee's
            // parameter at the same position.
            val passed = calls.filter { it.line == line }.firstNotNullOfOrNull { edge -> argument(code, edge.label, word)?.let { edge to it } }
            val callee = passed?.let { (edge, i) -> function(edge.to)?.let { callee -> callee.reader.inputs().getOrNull(i)?.let { callee to it.name } } }
            stops += JourneyStop(f.node.id, name, f.node.file, line, text.trim(), callee?.let { (c, parameter) -> "${c.node.id}($parameter)" })
            if (callee != null && depth < MAX_JOURNEY_DEPTH) follow(callee.first, callee.second, stops, seen, depth + 1)
        }
    }

    /** The position of the argument holding [word] in the call to [callee] on [text]. */
    private fun argument(text: String, callee: String, word: Regex): Int? {
        val open = Regex("\\b${Regex.escape(callee.substringAfterLast('.'))}\\s*\\(").find(text)?.range?.last ?: return null
        val close = ActivityReader.closing(text, open) ?: return null
        return ActivityReader.topLevel(text.substring(open + 1, close), ',').indexOfFirst { word.containsMatchIn(it) }.takeIf { it >= 0 }
    }

    suspend fun evaluateWalk(request: WalkEvalRequest): WalkEvaluation? =
        function(request.symbol)?.let { walk(it, request.inputs, request.choices) }

    /**
     * Sends `start`, a `step` for each node the walk passes, then `done` with the outcome (an
     * `error` alone when the function is unknown). Stops early when [shouldStop] says the client left.
     */
    suspend fun runWalkthrough(request: WalkthroughRequest, shouldStop: () -> Boolean, send: (WalkEvent) -> Unit) {
        val f = function(request.symbol) ?: return send(WalkEvent("error", message = "That function is not in the index"))
        val evaluation = walk(f, request.inputs, request.choices)
        send(WalkEvent("start", f.node.id))
        for (step in evaluation.steps) {
            if (shouldStop()) return
            send(WalkEvent("step", f.node.id, step = step))
        }
        send(WalkEvent("done", f.node.id, evaluation = evaluation.copy(steps = emptyList())))
    }

    /**
     * Walks the activity diagram from its start: a decision takes the branch [choices] names, else
     * the one its condition gives for [inputs], else the walk stops there; a loop goes once through
     * its body, then on.
     */
    private fun walk(f: Function, inputs: Map<String, String>, choices: Map<String, String>): WalkEvaluation {
        val diagram = f.reader.diagram()
        val byId = diagram.nodes.associateBy { it.id }
        val out = diagram.edges.groupBy { it.from }
        val steps = mutableListOf<WalkStep>()
        val visits = HashMap<String, Int>()
        var at = diagram.nodes.first()
        while (steps.size < MAX_STEPS) {
            val count = visits.merge(at.id, 1, Int::plus)!!
            val branch = when (at.kind) {
                "decision" -> choices[at.id] ?: decide(at.title, inputs)?.let { if (it) "yes" else "no" }
                "loop" -> choices[at.id] ?: if (count == 1) "repeat" else "done"
                else -> null
            }
            steps += WalkStep(at, branch, f.reader.code(at.line, at.endLine))
            if (at.kind == "end") return WalkEvaluation(diagram.symbolId, steps, true, null)
            if (at.kind == "decision" && branch == null) return WalkEvaluation(diagram.symbolId, steps, false, at.id)
            val edges = out[at.id].orEmpty()
            val edge = edges.firstOrNull { branch != null && it.label == branch } ?: edges.firstOrNull() ?: break
            at = byId.getValue(edge.to)
        }
        return WalkEvaluation(diagram.symbolId, steps, false, null)
    }

    internal companion object {
        const val MAX_STEPS = 500
        const val MAX_JOURNEY_DEPTH = 4
        val STRING_LITERAL = Regex("\"(\\\\.|[^\"\\\\])*\"|'(\\\\.|[^'\\\\])*'")

        /**
         * Whether a simple condition holds: comparisons of a parameter with a literal or another
         * parameter, a parameter that is true or false, `!`/`not`, `&&`/`||`. Null when the inputs
         * do not decide it.
         */
        fun decide(condition: String, inputs: Map<String, String>): Boolean? {
            val c = condition.trim()
            for ((operator, any) in listOf("||" to true, " or " to true, "&&" to false, " and " to false)) {
                if (operator !in c) continue
                val parts = c.split(operator).map { decide(it, inputs) }
                return if (any) { if (true in parts) true else if (null in parts) null else false }
                else { if (false in parts) false else if (null in parts) null else true }
            }
            if (c.startsWith("(") && ActivityReader.closing(c, 0) == c.lastIndex) return decide(c.substring(1, c.lastIndex), inputs)
            if (c.startsWith("!") && !c.startsWith("!=")) return decide(c.drop(1), inputs)?.not()
            if (c.startsWith("not ")) return decide(c.drop(4), inputs)?.not()
            val match = Regex("^([\\w.]+)\\s*(===|!==|==|!=|<=|>=|<|>|is not|is)\\s*(.+)$").find(c)
                ?: return inputs[c]?.toBooleanStrictOrNull()
            val (l, operator, r) = match.destructured
            val left = value(l, inputs) ?: return null
            val right = value(r.trim(), inputs) ?: return null
            val order = left.toDoubleOrNull()?.let { a -> right.toDoubleOrNull()?.let { b -> a.compareTo(b) } } ?: left.compareTo(right)
            return when (operator) {
                "==", "===", "is" -> left == right
                "!=", "!==", "is not" -> left != right
                "<" -> order < 0
                "<=" -> order <= 0
                ">" -> order > 0
                else -> order >= 0
            }
        }

        /** A literal's value, or a parameter's from [inputs]; null stands as "null" in both. */
        private fun value(token: String, inputs: Map<String, String>): String? = when {
            token.length >= 2 && token.first() in "\"'" && token.last() == token.first() -> token.substring(1, token.lastIndex)
            token in setOf("null", "None", "nil", "undefined") -> "null"
            token.toDoubleOrNull() != null || token == "true" || token == "false" -> token
            else -> inputs[token]?.let { if (it in setOf("None", "nil", "undefined")) "null" else it }
        }
    }
}
