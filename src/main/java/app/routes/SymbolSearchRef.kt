/*
 * Suspends while the file digester finds symbols matching the query, then returns its list
 * unchanged.
 */
package app.routes

import com.altatix.client.response.SymbolResponse

internal class SymbolSearchRef(private val digester: FileDigester) {
    suspend fun searchSymbols(query: String): List<SymbolResponse> = digester.findSymbols(query)
}
