package o

import com.altatix.bugreview.DefaultBugReview
import com.altatix.client.response.ReviewCanvasResponse

import io.ktor.server.routing.Route

suspend fun AppState.canvasResponse(
    route: Route,
    owner: String,
    name: String,
): ReviewCanvasResponse? =
    runCatching {
        val review: DefaultBugReview = bugReview
        review.canvas(owner, name)
    }.getOrNull()
