package app.routes

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassInfoResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.OccurrenceHit
import com.altatix.client.response.OriginHit
import com.altatix.client.response.ParseResponse
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TraceResponse
import com.altatix.client.response.TreeResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.sourceparser.usage.UsageKind
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** What the routes read of one indexed set of files: the working tree, or a revision (`?rev=`). */
interface IndexView {
    fun callChain(id: String, file: String, offset: Int, name: String, kind: UsageKind, depth: Int?, direction: String): CallChainResponse

    fun codeSpan(id: String): CodeSpanResponse?

    fun codeSpanRange(file: String, start: Int, end: Int): CodeSpanResponse?

    fun definitions(name: String, file: String?): List<SymbolResponse>

    fun outline(file: String): List<SymbolResponse>

    fun references(symbol: String): ReferencesResponse?
}

/**
 * The code index engine: the open folder, its files, call graph, search and navigation. Paths are
 * relative to the open folder, with '/'.
 */
interface CallChainFetcher {
    suspend fun openFolder(dir: Path, watch: Boolean): GraphResponse

    /** As [openFolder], also when another instance holds the folder. */
    suspend fun takeOver(dir: Path, watch: Boolean): GraphResponse

    suspend fun createProject(parent: Path, name: String): Path

    fun isReleaseAllowed(token: String): Boolean

    /** Lets go of the open folder, so that another instance opens it without taking it over. */
    suspend fun release()

    suspend fun listDirs(path: String?): DirsResponse

    suspend fun projects(): List<ProjectResponse>

    suspend fun forgetProject(path: String, deleteIndex: Boolean)

    suspend fun rescan()

    suspend fun rebuild(full: Boolean): GraphResponse

    suspend fun graph(refresh: Boolean = false): GraphResponse

    fun indexStatus(): IndexStatusResponse

    fun statusFlow(): Flow<IndexStatusResponse>

    suspend fun tree(): TreeResponse

    /** The open folder, or null before one is opened. */
    fun root(): Path?

    suspend fun readFile(path: String): ByteArray

    suspend fun callChain(id: String, depth: Int?, direction: String): CallChainResponse

    suspend fun callChainAt(file: String, line: Int, character: Int, declaration: Boolean, depth: Int?, direction: String, rev: String?): CallChainResponse

    suspend fun <T> withRevision(rev: String, block: suspend (IndexView) -> T): T

    suspend fun search(query: String, limit: Int = 8): SearchResponse

    suspend fun codeSpan(id: String): CodeSpanResponse?

    suspend fun codeSpanRange(file: String, start: Int, end: Int): CodeSpanResponse?

    suspend fun symbols(query: String, limit: Int, kinds: Set<String>?): List<SymbolResponse>

    suspend fun resolveNames(names: List<String>, near: String?): Map<String, List<SymbolResponse>>

    suspend fun traceTokens(tokens: List<String>, near: String?): List<TraceResponse>

    suspend fun traceOccurrences(query: String, near: String?): List<OccurrenceHit>

    suspend fun origin(query: OriginQuery): List<OriginHit>

    suspend fun definitions(name: String, file: String?): List<SymbolResponse>

    suspend fun outline(file: String): List<SymbolResponse>

    suspend fun fileKinds(): Map<String, Int>

    suspend fun classInfo(id: String): ClassInfoResponse?

    suspend fun references(symbol: String): ReferencesResponse?

    /** Null while the folder is still being indexed. */
    suspend fun fileUsages(file: String, folder: Boolean): FileUsagesResponse?

    suspend fun parse(language: String, source: String): ParseResponse

    /** The edges leaving the node [id] ([outgoing]) or arriving at it, in the index as it stands. */
    fun findEdges(id: String, outgoing: Boolean): List<FlowEdge>

    /** The node [id] of the index as it stands; null when there is none. */
    fun findNode(id: String): FlowNode?
}

