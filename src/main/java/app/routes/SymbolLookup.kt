package app.routes

import com.altatix.client.response.SymbolResponse

/**
 * Resolves a `(file, line)` to the smallest callable symbol whose line range
 * encloses it. Any failure while fetching symbols yields `null`.
 */
class SymbolLookup(private val provider: () -> ReferenceClient) : SymbolSource {

    override fun symbolAt(file: String, line: Int): String? =
        findSymbol(file, line)?.id

    fun lineRange(file: String, line: Int): IntRange? =
        findSymbol(file, line)?.let { IntRange(it.startLine, it.endLine) }

    fun symbolName(file: String, line: Int): String? =
        findSymbol(file, line)?.name

    private fun findSymbol(file: String, line: Int): SymbolResponse? =
        try {
            provider().symbols(file)
                .filter { it.callable && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
        } catch (e: Exception) {
            null
        }
}
