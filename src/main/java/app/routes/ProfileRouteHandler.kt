package app.routes

import io.ktor.server.routing.RoutingContext

internal class ProfileRouteHandler(
    private val routes: ObservabilityRoutes
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = runWith(context)

    suspend fun runWith(context: RoutingContext) {
        val call = context.call
        val queryParameters = call.request.queryParameters
        val root = call.param("root")
        // A missing context query value becomes an empty string.
        val kubeContext = queryParameters["context"].orEmpty()
        // A blank profile is treated as no profile.
        val profile = queryParameters["profile"]?.takeIf { it.isNotBlank() }
        call.respondResult(routes.service.getProfile(root, kubeContext, profile))
    }
}
