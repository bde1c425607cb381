/*
 * Resolves callers for a position by first querying a one-level, uncached "callers" call chain,
 * then turning it into an IndexCallers value; any missing focus node or empty caller list sends
 * control to the workspace manager's own caller search.
 */
package app.routes

import com.altatix.client.response.CallChainResponse
import com.altatix.navigation.IndexCallers

// Looks up the callers of a symbol from the index call chain and falls back to
// the workspace manager when the call chain yields none.
class CallersLookup(private val appServer: AppServer) {
    suspend fun createAndRun(symbol: String, line: Int, character: Int): IndexCallers? {
        val callChainFull = (appServer.getWorkspaceManager() as ReviewApi).fetchCallChain(
            file = symbol,
            line = line,
            character = character,
            cached = false,
            depth = 1,
            kind = "callers",
        )
        // Callers are edges of type "call" that point at the focus node, each paired with its
        // source node's file and the edge's line; edges whose source node is absent from the node
        // list are dropped.
        val callChain = callChainFull?.let { full ->
            val focus = full.nodes.find { it.id == full.focus } ?: return@let null
            val files = full.nodes.associate { it.id to it.file }
            val callerList = full.edges
                .filter { it.to == full.focus && it.type == "call" }
                .mapNotNull { e -> files[e.from]?.let { it to e.line } }
            if (callerList.isNotEmpty()) {
                // The focus label loses one trailing "()", so "run()" becomes "run".
                IndexCallers(callees = focus.label.removeSuffix("()"), callers = callerList)
            } else null
        }
        if (callChain != null) return callChain
        val lsp4jCallers = appServer.getWorkspaceManager().findCallers(symbol, line, character)
        // Yields null only when the workspace manager also returns null.
        return lsp4jCallers?.let { (calleeLabel, callers) ->
            IndexCallers(calleeLabel, callers)
        }
    }
}
