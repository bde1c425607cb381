/*
 * Reports indexing as active when any jobs are in flight or the index status state is "indexing".
 */
package app.client.ops

import com.altatix.client.response.IndexStatusResponse

class IndexingStateCombiner {
    suspend fun combine(
        inFlight: Int,
        indexStatus: IndexStatusResponse,
    ): Boolean = inFlight > 0 || indexStatus.state == "indexing"
}
