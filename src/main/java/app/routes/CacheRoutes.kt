/*
 * Serves a snapshot of the cache client's reports plus storage figures, and a clear action that
 * takes an optional name and answers with a fresh snapshot. Both routes go through fetchCaches,
 * which copies each report into a CacheEntry and adds the storage path and totals from the
 * optional store.
 */
package app.routes

import com.altatix.client.response.cache.CacheEntry
import com.altatix.client.response.cache.CachesResponse
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class CacheRoutes(
    private val cacheClient: CacheClient,
    private val stats: SqlDelightCacheStore?,
    private val storagePath: Path?,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/caches") {
            val response = fetchCaches()
            ResponseWriter.respondJson(call, response)
        }
        route.post("/api/caches/clear") {
            // A blank name is treated the same as an absent one, so clear receives null.
            val name = ResponseWriter.queryParam(call, "name")?.takeIf(String::isNotBlank)
            runInterruptible(Dispatchers.IO) { cacheClient.clear(name) }
            // The snapshot is taken after clear returns, so the response shows the state following
            // the clear.
            val response = fetchCaches()
            ResponseWriter.respondJson(call, response)
        }
    }

    private suspend fun fetchCaches(): CachesResponse =
        runInterruptible(Dispatchers.IO) {
            val entries = cacheClient.reports().map { report ->
                CacheEntry(
                    report.name,
                    report.kind,
                    report.entries,
                    report.bytes,
                    report.scopes,
                    report.hits,
                    report.loads,
                    report.failures,
                    report.policy,
                )
            }

            val path = storagePath?.toString()
            // A missing store and an exception from totalBytes both yield 0; totalEntries below is
            // not wrapped, so its exception reaches the caller.
            val storageBytes = runCatching { stats?.totalBytes() }.getOrNull() ?: 0L
            val totalEntries = stats?.totalEntries() ?: 0L

            CachesResponse(
                entries,
                path,
                storageBytes,
                totalEntries,
            )
        }
}
