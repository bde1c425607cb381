/*
 * Reports busy while the count is positive or the state is "indexing"; count 0 with state "ready"
 * gives false.
 */
package app.routes

import com.altatix.client.response.IndexStatusResponse

class IndexingCheck {
    suspend fun checkIndexing(activeCount: Int, indexStatus: IndexStatusResponse): Boolean {
        return activeCount > 0 ||
            indexStatus.state == "indexing"
    }
}
