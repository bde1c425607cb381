package app.routes

import io.ktor.server.response.respondFile
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSuspend(routes: BugReviewRoutes, routingContext: RoutingContext) {
    // A missing store and an unknown id raise the same not-found error, so a client cannot tell
    // them apart.
    val store = routes.getTraceStore() ?: throw routes.getNotFoundError()
    // Only the lookup runs on the IO dispatcher; the file is sent from the caller's context.
    val path = withContext(
        Dispatchers.IO
    ) {
        store.findById(requireParameter(routingContext.call, "id"))
    } ?: throw routes.getNotFoundError()
    routingContext.call.respondFile(path.toFile())
}
