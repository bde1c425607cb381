package app.routes

import io.ktor.server.response.respondFile
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun respondTraceFile(routes: BugReviewRoutes, routingContext: RoutingContext) {
    // A missing store and an unknown id raise the same not-found error, so a client cannot tell
    // them apart.
    val store = routes.traceStore ?: throw routes.notFoundError()
    // Only the lookup runs on the IO dispatcher; the file is sent from the caller's context.
    val path = withContext(
        Dispatchers.IO
    ) {
        store.traceFile(routingContext.call.requireParameter("id"))
    } ?: throw routes.notFoundError()
    routingContext.call.respondFile(path.toFile())
}
