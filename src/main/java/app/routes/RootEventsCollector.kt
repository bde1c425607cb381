package app.routes

import kotlinx.coroutines.flow.onEach

class RootEventsCollector(private val routes: ObservabilityRoutes) {
    // Collects the root's event flow in the session's scope and waits until that job ends.
    suspend fun runWith(session: SocketSession) {
        // Each revision runs ThrottleDelay() before collection, and join() keeps runWith suspended
        // until the collecting job finishes.
        collectIn(session, routes.service.rootEvents(ResponseWriter.rootOf(session.call, "root")).revisionFlow().onEach { ThrottleDelay() })
            .join()
    }
}
