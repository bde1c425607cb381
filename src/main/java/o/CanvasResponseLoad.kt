/*
 * Loads the review canvas for a repository, turning any exception from the lookup into null.
 */
package o

import com.altatix.client.response.ReviewCanvasResponse

import io.ktor.server.routing.Route

suspend fun AppState.canvasResponse(
    route: Route,
    owner: String,
    name: String,
): ReviewCanvasResponse? =
    runCatching {
        bugReview.canvas(owner, name)
    }.getOrNull()
