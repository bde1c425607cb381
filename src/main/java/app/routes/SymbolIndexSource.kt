package app.routes

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.scene.source.CodeCall
import com.altatix.scene.source.CodeSymbol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * [SymbolSource] backed by the [ReviewApi] and its index. Lookups against the index run on
 * the IO dispatcher.
 */
class SymbolIndexSource(private val client: ReviewApi) : SymbolSource {
    /**
     * Passes the query straight to the client on the caller's dispatcher, unlike the index lookups
     * below.
     */
    override suspend fun findSymbols(query: String): List<SymbolResponse> {
        return client.findSymbols(query)
    }

    /**
     * Returns null when the index has no node for the name, otherwise converts it with toSymbol;
     * runInterruptible lets cancellation interrupt the blocking lookup.
     */
    override suspend fun findSymbol(name: String): CodeSymbol? =
        runInterruptible(Dispatchers.IO) { client.index().findNode(name)?.let { toSymbol(it) } }

    override suspend fun findCalls(name: String): List<CodeCall> =
        runInterruptible(Dispatchers.IO) {
            // Keeps only edges typed "call" and copies each edge's endpoints, label, line and
            // confidence into a CodeCall.
            client.index().findEdges(name, true)
                .filter { it.type == "call" }
                .map { CodeCall(it.from, it.to, it.label, it.line, it.confidence) }
        }

    override suspend fun lookupSymbols(names: Collection<String>): Set<String> =
        runInterruptible(Dispatchers.IO) { client.index().resolveNames(names) }

    companion object Converter {
        fun toSymbol(node: FlowNode): CodeSymbol {
            // The name is owner-qualified only when owner is non-blank: owner "Repo", label "save"
            // gives "Repo.save"; blank owner gives "save".
            return CodeSymbol(
                node.id,
                if (node.owner.isBlank()) node.label else "${node.owner}.${node.label}",
                node.file,
                node.startLine,
                node.endLine
            )
        }
    }
}
