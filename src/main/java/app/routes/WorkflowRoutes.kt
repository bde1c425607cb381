package app.routes

import com.altatix.client.workflow.WorkflowText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * `POST /api/codemap/workflow` — hands one workflow text to the store and responds
 * with the store's result.
 */
class WorkflowRoutes(
    private val store: WorkflowStore,
) {
    fun install(route: Route) {
        route.post("/api/codemap/workflow") {
            val body = call.receive(WorkflowText::class.java, WORKFLOW_BODY_LIMIT)
            call.respond(store.save(body))
        }
    }

    private companion object {
        /**
         * Size limit handed to receive for each workflow body. If receive throws, the store is
         * never called.
         */
        const val WORKFLOW_BODY_LIMIT = 2_000_000
    }
}
