package com.altatix.reachability

import app.routes.CallChainFetcher
import com.altatix.client.response.FlowNode

enum class Reach(val id: String) { REACHED("reached"), MAYBE("maybe"), NOT_REACHED("not-reached") }

/** A declaration of the index as the reach and impact answers name it. */
data class ReachSymbol(
    val id: String,
    val name: String,
    val qualified: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val path: String,
) {
    companion object {
        fun of(node: FlowNode): ReachSymbol {
            val name = node.label.removeSuffix("()")
            return ReachSymbol(node.id, name, node.owner?.let { "$it.$name" } ?: name, node.kind, node.startLine, node.endLine, node.file)
        }
    }
}

/** Whether [symbol] runs: [via] are the ids from the [entry] point it is reached from. */
data class ReachVerdict(val symbol: ReachSymbol, val reach: Reach, val reason: String, val entry: ReachSymbol?, val via: List<String>)

/** What starts code running without a caller in the folder: an HTTP route, a program's main, a test. */
enum class EntryKind(val id: String) {
    ROUTE("route"), JOB("job"), TEST("test");

    companion object {
        // Route annotations and decorators (Spring, JAX-RS, Flask, FastAPI) and route calls (Express's
        // `app.get(`, ktor's `get("/…")` at the start of a line).
        val routeMark = Regex(
            """@(?:\w+\.)?(?:route|get|post|put|delete|patch)\(|@(?:Get|Post|Put|Delete|Patch|Request)Mapping\b|@(?:GET|POST|PUT|DELETE|Path)\b|\b(?:app|router)\.(?:get|post|put|delete|patch)\(|^\s*(?:get|post|put|delete|patch)\("/""",
            RegexOption.MULTILINE,
        )
        private val testFile = Regex("""(^|/)(tests?|__tests__|spec)/|(^|/)test_[^/]*\.py$|_test\.(py|go)$|Tests?\.(kt|java)$|\.(test|spec)\.[jt]sx?$""")

        /**
         * The entry kind of [node] with the reason, from its name, file, and its declaration line
         * with the lines above, where annotations and decorators stand. Null for code that only runs
         * when called.
         */
        suspend fun of(workspace: CallChainFetcher, node: FlowNode): Pair<EntryKind, String>? {
            if (!node.label.endsWith("()")) return null
            val name = node.label.removeSuffix("()")
            val head = workspace.codeSpanRange(node.file, maxOf(1, node.startLine - 3), node.startLine)?.code.orEmpty()
            head.lines().firstOrNull { routeMark in it }?.let { return ROUTE to "declared as a route: ${it.trim()}" }
            if (name == "main") return JOB to "a program's main function"
            if (head.contains("@Test") || (testFile.containsMatchIn(node.file) && name.startsWith("test", ignoreCase = true))) return TEST to "a test"
            return null
        }
    }
}
