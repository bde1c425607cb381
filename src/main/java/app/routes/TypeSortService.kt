package app.routes

import com.altatix.client.response.SemanticHighlightResponse
import com.altatix.client.response.SemanticToken
import com.altatix.client.response.TypeSortGroupResponse
import com.altatix.highlighter.TypeSortOrigin
import com.altatix.workspace.CodeIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The type names the highlighter colours as types, per language, and the names of one file that
 * the index knows. Libraries are not indexed yet, so their groups are empty.
 */
class TypeSortService(private val engine: CallChainFetcher) {

    suspend fun load(origin: TypeSortOrigin): List<TypeSortGroupResponse> {
        if (origin == TypeSortOrigin.LIBRARIES) return emptyList()
        return engine.graph().nodes.filter(IndexLookup::isType)
            .groupBy { GrammarRegistry.nameForFile(it.file) ?: it.file.substringAfterLast('.', "other") }
            .toSortedMap()
            .map { (language, types) -> TypeSortGroupResponse(language, origin.name.lowercase(), types.map(CodeIndex::nameOf).distinct().sorted()) }
    }

    fun stream(origin: TypeSortOrigin): Flow<TypeSortGroupResponse> = flow { load(origin).forEach { emit(it) } }

    /** Each whole word of [path] that names an indexed symbol, as a type when a type has that name. */
    suspend fun highlight(path: String): SemanticHighlightResponse {
        val at = IndexLookup(engine)
        val kinds = at.nodes().groupBy(CodeIndex::nameOf).mapValues { (_, named) -> named.firstOrNull(IndexLookup::isType)?.kind ?: named.first().kind }
        val tokens = at.lines(path).flatMapIndexed { index, text ->
            IndexLookup.WORD.findAll(text).mapNotNull { word ->
                kinds[word.value]?.let { SemanticToken(index + 1, word.range.first, word.value.length, it) }
            }.toList()
        }
        return SemanticHighlightResponse(path, tokens)
    }
}
