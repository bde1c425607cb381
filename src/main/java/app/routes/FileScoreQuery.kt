/*
 * Suspends while ReviewHealth.fileScores builds a list of FileScoreResponse values from two
 * strings, passed on in the order given.
 */
package app.routes

import com.altatix.client.response.FileScoreResponse
import com.altatix.codereview.health.ReviewHealth

internal class FileScoreQuery(
    private val receiver: ReviewHealth,
) {
    suspend fun fetchFileScores(
        first: String,
        second: String,
    ): List<FileScoreResponse> = receiver.fileScores(first, second)
}
