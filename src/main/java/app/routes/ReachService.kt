package app.routes

import com.altatix.client.response.FlowEdge
import com.altatix.reachability.EntryKind
import com.altatix.reachability.Reach
import com.altatix.reachability.ReachSymbol
import com.altatix.reachability.ReachVerdict

/** The verdicts of one index snapshot, by file and by id. */
class ReachIndex(private val all: List<ReachVerdict>) {
    private val byPath = all.groupBy { it.symbol.path }
    private val byId = all.associateBy { it.symbol.id }

    fun verdicts(): List<ReachVerdict> = all

    fun verdicts(path: String): List<ReachVerdict> = byPath[path].orEmpty()

    fun paths(): Set<String> = byPath.keys

    fun verdict(id: String): ReachVerdict? = byId[id]
}

/**
 * Judges each function of the index: reached when certain calls lead to it from an entry point
 * ([EntryKind]), maybe when one of the calls is a guess of the index, not reached otherwise.
 */
class ReachService(private val workspace: CallChainFetcher) {
    /** Null before a folder is open. */
    suspend fun loadIndex(): ReachIndex? {
        workspace.root() ?: return null
        val graph = workspace.graph()
        val callables = graph.nodes.filter { it.label.endsWith("()") }
        val entries = callables.mapNotNull { node -> EntryKind.of(workspace, node)?.let { node.id to it.second } }.toMap()
        val calls = graph.edges.filter { it.type == "call" }
        val sure = walk(entries.keys, calls.filter { it.confidence >= 1.0 }.groupBy { it.from })
        val likely = walk(entries.keys, calls.groupBy { it.from })
        val symbols = graph.nodes.associate { it.id to ReachSymbol.of(it) }
        val called = calls.mapTo(HashSet()) { it.to }
        val verdicts = callables.map { node ->
            val symbol = symbols.getValue(node.id)
            val chain = sure[node.id] ?: likely[node.id]
            when {
                node.id in entries -> ReachVerdict(symbol, Reach.REACHED, "an entry point: ${entries.getValue(node.id)}", symbol, emptyList())
                chain == null -> ReachVerdict(
                    symbol, Reach.NOT_REACHED,
                    if (node.id in called) "only called from code that no entry point reaches" else "nothing calls it and it is no entry point", null, emptyList(),
                )
                node.id in sure -> ReachVerdict(symbol, Reach.REACHED, "called from ${symbols.getValue(chain[0]).qualified}", symbols.getValue(chain[0]), chain.dropLast(1))
                else -> ReachVerdict(symbol, Reach.MAYBE, "reached only through a call whose target is a guess", symbols.getValue(chain[0]), chain.dropLast(1))
            }
        }
        return ReachIndex(verdicts)
    }

    /** Breadth-first from [start] along [calls]: each node reached, with the ids from its entry to it. */
    private fun walk(start: Set<String>, calls: Map<String, List<FlowEdge>>): Map<String, List<String>> {
        val chains = start.associateWithTo(HashMap()) { listOf(it) }
        val queue = ArrayDeque(start)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            for (edge in calls[id].orEmpty()) if (chains.putIfAbsent(edge.to, chains.getValue(id) + edge.to) == null) queue += edge.to
        }
        return chains
    }
}
