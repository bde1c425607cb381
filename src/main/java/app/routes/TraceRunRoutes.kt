package app.routes

import com.altatix.datatrace.TraceRun
import com.altatix.datatrace.TraceRunRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * `/api/trace/run`: runs the posted script against the posted input and responds with the
 * run; without a script it responds with an error message instead.
 */
class TraceRunRoutes(
    private val traceService: DataTraceService = DataTraceService(),
) {
    fun registerRoutes(route: Route) {
        route.post("/api/trace/run") {
            val body = call.receive(TraceRunRequest::class.java)
            // Copied into a local so the null check below smart-casts it to non-null for execute.
            val script = body.script
            call.respond(
                if (script == null) {
                    TraceRun(errors = listOf("Send the trace to run."))
                } else {
                    TraceRun.fromResult(traceService.execute(script, body.input))
                },
            )
        }
    }
}
