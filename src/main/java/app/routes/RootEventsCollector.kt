package app.routes

import kotlinx.coroutines.flow.onEach

class RootEventsCollector(private val routes: ObservabilityRoutes) {
    // Collects the root's event flow in the session's scope and waits until that job ends.
    suspend fun runWith(session: SocketSession) {
        // Each revision's frame waits throttleDelay before it is sent, and join() keeps runWith
        // suspended until the collecting job finishes.
        collectIn(session, RevisionFlow(routes.service.rootEvents(ResponseWriter.rootOf(session.call, "root"))).onEach(throttleDelay))
            .join()
    }
}
